package com.weltevik.money

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

/**
 * Stores the agent token and its device label, preferably in AES-GCM encrypted storage.
 *
 * If the encrypted store can't open, the broken file is deleted and opening is retried
 * once; if that also fails, plain SharedPreferences are used instead.
 * A token saved there is moved into encrypted storage once that opens.
 */
object TokenStore {
    private const val FILE_SECURE = "mt_secure"
    private const val FILE_PLAIN = "mt_token_plain"
    private const val K_TOKEN = "token"
    private const val K_LABEL = "label"
    private const val TAG = "TokenStore"

    @Volatile private var prefs: SharedPreferences? = null
    @Volatile private var isEncrypted = false

    /** True iff the token lives in encrypted storage. */
    fun isEncrypted(): Boolean = isEncrypted

    private fun prefs(context: Context): SharedPreferences {
        // Fast path without locking; @Volatile on prefs makes an instance published under the lock
        // visible to other threads.
        prefs?.let { return it }
        synchronized(this) {
            // Check again inside the lock so two racing first calls open storage only once.
            prefs?.let { return it }
            val app = context.applicationContext
            var p: SharedPreferences? = openEncrypted(app)
            if (p == null) {
                // Drop any corrupt encrypted file and retry once.
                app.deleteSharedPreferences(FILE_SECURE)
                p = openEncrypted(app)
            }
            if (p == null) {
                // openEncrypted sets the flag to true on success, so it stays true only when an
                // encrypted store was opened.
                isEncrypted = false
                p = app.getSharedPreferences(FILE_PLAIN, Context.MODE_PRIVATE)
            } else {
                // Move a token saved to the plain file while encrypted storage was unavailable.
                val plain = app.getSharedPreferences(FILE_PLAIN, Context.MODE_PRIVATE)
                plain.getString(K_TOKEN, null)?.let {
                    p.edit().putString(K_TOKEN, it).putString(K_LABEL, plain.getString(K_LABEL, null)).commit()
                    plain.edit().clear().commit()
                }
            }
            prefs = p
            return p
        }
    }

    private fun openEncrypted(context: Context): SharedPreferences? = try {
        val masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
        EncryptedSharedPreferences.create(
            FILE_SECURE,
            masterKey,
            context,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        ).also { isEncrypted = true }
    } catch (e: Exception) {
        Log.w(TAG, "Encrypted storage unavailable", e)
        null
    }

    /** Canonical agent-token shape: 64 lowercase hex characters. */
    private val TOKEN_RE = Regex("^[0-9a-f]{64}$")

    fun isValidToken(token: String?): Boolean = token != null && TOKEN_RE.matches(token)

    fun token(context: Context): String? = try {
        // A stored value that is not 64 lowercase hex characters reads as absent, so hasToken
        // returns false for it.
        prefs(context).getString(K_TOKEN, null)?.takeIf { isValidToken(it) }
    } catch (e: Exception) {
        Log.w(TAG, "Token read failed", e)
        null
    }

    fun hasToken(context: Context): Boolean = token(context) != null

    fun label(context: Context): String? = try {
        prefs(context).getString(K_LABEL, null)
    } catch (e: Exception) {
        null
    }

    /** Store the token and return only after it is committed to storage. */
    fun set(context: Context, token: String, label: String?) {
        prefs(context).edit()
            .putString(K_TOKEN, token)
            .putString(K_LABEL, label?.trim()?.take(100))
            .commit()
    }

    /** Update only the device label, never the token. */
    fun setLabel(context: Context, label: String?) {
        // Blank input is ignored, so this never clears an existing label.
        if (label.isNullOrBlank()) return
        // apply writes asynchronously, unlike set and clear, which block on commit.
        prefs(context).edit().putString(K_LABEL, label.trim().take(100)).apply()
    }

    fun clear(context: Context) {
        prefs(context).edit().remove(K_TOKEN).remove(K_LABEL).commit()
    }
}
