/*
 * Robolectric tests of syncing against ApiStandIn, a local HTTPS server that answers from the temp
 * file data and reads it again on every request. Tests change the server's replies by rewriting
 * that file between syncs. Before each test the app is reset, notification permission is granted
 * and a fresh server is started; tearDown stops it. The tests check the results stored in Prefs,
 * notifications posted through the NotificationManager shadow, WorkManager unique-work states,
 * ApiClient's parse defaults, and how TokenStore behaves with and without a keystore provider
 * registered under the name AndroidKeyStore, which TestKeyStore supplies.
 */
package com.weltevik.money

import android.Manifest
import android.app.NotificationManager
import android.security.keystore.KeyGenParameterSpec
import androidx.work.WorkInfo
import androidx.work.testing.WorkManagerTestInitHelper
import com.weltevik.money.stubs.ApiStandIn
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own data file; it is
     * deleted when the JVM exits.
     */
    private val data = File.createTempFile("api", ".json").apply { deleteOnExit() }
    private lateinit var api: ApiStandIn
    /**
     * A getter, so each read reflects every notification posted up to that point.
     */
    private val posted get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Before fun setUp() {
        resetApp()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        api = ApiStandIn(data)
    }

    @After fun tearDown() = api.close()

    @Test fun okSyncPostsNowSchedulesLaterAndCancelsStale() {
        val now = System.currentTimeMillis()
        // due1 has been showing since a minute ago, and later1 starts ten minutes from now; both
        // last until an hour from now.
        data.record(listOf(notification("due1", now - 60_000, now + 3_600_000),
            notification("later1", now + 600_000, now + 3_600_000)))
        val activity = openActivity()
        sync { AppBridge(activity).setToken(TOKEN, "phone") }

        val prefs = Prefs(app)
        assertEquals("ok", prefs.lastResult)
        assertTrue(prefs.hasSyncedOnce)
        assertTrue(prefs.lastSyncAt >= now)
        // The label was set as "phone", and after the sync it holds the user name the server
        // returned.
        assertEquals("Ann", TokenStore.label(app))
        // Only the notification that is already due is posted; later1 is deferred.
        assertEquals(listOf("T due1"), posted.map { shadowOf(it).contentTitle.toString() })
        assertEquals("mt_due", posted[0].channelId)
        // A deferred notification becomes unique work named "mt-notif-" plus its id, waiting out
        // its delay.
        val later = workInfo("mt-notif-later1")!!
        assertEquals(WorkInfo.State.ENQUEUED, later.state)

        // Ending the delay runs the work, and that run posts later1.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(later.id)
        assertEquals(listOf("T due1", "T later1"), posted.map { shadowOf(it).contentTitle.toString() }.sorted())

        data.record(listOf(notification("later2", now + 600_000, now + 3_600_000)))
        sync()
        assertEquals(WorkInfo.State.ENQUEUED, workInfo("mt-notif-later2")!!.state)
        // An empty record drops later2 from the server's list, so the next sync cancels its
        // pending work.
        data.record()
        sync()
        assertEquals(WorkInfo.State.CANCELLED, workInfo("mt-notif-later2")!!.state)
    }

    @Test fun rejectedTokenSignsOut() {
        val now = System.currentTimeMillis()
        // Two replies that must both sign the user out. In "{}" the token is missing, so the
        // server answers 401. In the second the record is the error "token", sent as 200 with
        // ok=false. Both must still be recorded as http-401.
        for (reply in listOf("{}", JSONObject().put(TOKEN, JSONObject().put("error", "token")).toString())) {
            data.record(listOf(notification("later", now + 600_000, now + 3_600_000)))
            // The token is set again in each round because the previous round cleared it.
            TokenStore.set(app, TOKEN, "phone")
            sync()
            // Confirms that work is pending, so the CANCELLED state checked later shows that
            // signing out cancelled it.
            assertEquals(WorkInfo.State.ENQUEUED, workInfo("mt-notif-later")!!.state)
            data.writeText(reply)
            sync()
            assertFalse(TokenStore.hasToken(app))
            assertEquals("http-401", Prefs(app).lastResult)
            assertTrue(Prefs(app).lastSyncError!!.startsWith("Signed out"))
            assertEquals(WorkInfo.State.CANCELLED, workInfo("mt-notif-later")!!.state)
        }
    }

    @Test fun failuresAreRecordedAndOnlyTheOneOffRetries() {
        TokenStore.set(app, TOKEN, null)
        data.writeText(JSONObject().put(TOKEN, JSONObject().put("error", "maintenance")).toString())
        sync()
        assertEquals("server" to "maintenance", Prefs(app).lastResult to Prefs(app).lastSyncError)
        // A failed one-off sync is queued again after its first attempt.
        assertEquals(WorkInfo.State.ENQUEUED to 1, workInfo(SyncWorker.NOW)!!.let { it.state to it.runAttemptCount })

        // With the server stopped, the next request fails at the connection, which is recorded as
        // "network".
        api.close()
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        // Skips the retry delay so that the second attempt runs now.
        sync { driver.setInitialDelayMet(workInfo(SyncWorker.NOW)!!.id) }
        assertEquals("network", Prefs(app).lastResult)
        assertEquals(2, workInfo(SyncWorker.NOW)!!.runAttemptCount)
        assertFalse(Prefs(app).hasSyncedOnce)

        // The periodic path runs the same worker and leaves the next try to its next period.
        SyncWorker.schedulePeriodic(app)
        // Clears the result so the next assertion proves that the periodic run wrote it.
        Prefs(app).lastResult = ""
        sync { driver.setAllConstraintsMet(workInfo(SyncWorker.PERIODIC)!!.id) }
        assertEquals("network", Prefs(app).lastResult)
        // State ENQUEUED with a run count of 0 means the periodic run asked for no retry; it waits
        // for its next period.
        assertEquals(WorkInfo.State.ENQUEUED to 0, workInfo(SyncWorker.PERIODIC)!!.let { it.state to it.runAttemptCount })
    }

    @Test fun parseDropsBadEntriesAndFillsDefaults() {
        // A url sent in a notification is not kept; parsing replaces it with AppConfig.START_URL.
        val n = notification("ok", 0, 1).put("url", "https://evil.example/x")
        val noId = notification("", 0, 1)
        // A notification with an empty id or without show_until is dropped, which leaves only
        // "ok".
        val noUntil = notification("x", 0, 1).apply { remove("show_until") }
        val noEnd = event("e1", 0).apply { remove("end"); remove("reminders") }.put("start", "2026-05-01T10:00:00")
        val emptyReminders = event("e2", 0).put("reminders", org.json.JSONArray())
        // An event with an empty uid is dropped, which leaves e1 and e2.
        val noUid = event("", 0)
        data.record(listOf(n, noId, noUntil), listOf(noEnd, emptyReminders, noUid))
        val ok = ApiClient.fetch(TOKEN) as ApiResult.Ok
        assertEquals(listOf("ok"), ok.data.notifications.map { it.id })
        assertEquals(AppConfig.START_URL, ok.data.notifications[0].url)
        val (e1, e2) = ok.data.calendar
        assertEquals(2, ok.data.calendar.size)
        // A local time is read in the server's zone; a missing end is start + 30 min.
        assertEquals(java.time.Instant.parse("2026-05-01T08:00:00Z").toEpochMilli(), e1.start)
        assertEquals(e1.start + 1_800_000, e1.end)
        // Missing reminders default to 1440 and 0, while an explicit empty list (e2) stays empty.
        assertEquals(listOf(1440, 0), e1.reminders)
        assertEquals(emptyList<Int>(), e2.reminders)

        // An unknown zone id falls back to the device's default zone.
        data.record(tz = "Not/AZone")
        assertEquals(java.time.ZoneId.systemDefault().id, (ApiClient.fetch(TOKEN) as ApiResult.Ok).data.tz)
    }

    @Test fun tokenStoreFallsBackToPlainPrefsAndRejectsBadShapes() {
        // The label is trimmed. With no AndroidKeyStore provider the encrypted store cannot open,
        // so the plain prefs file is used.
        TokenStore.set(app, TOKEN, "  phone  ")
        assertFalse(TokenStore.isEncrypted())
        assertEquals(TOKEN to "phone", TokenStore.token(app) to TokenStore.label(app))
        // An uppercased token fails the shape check, so it reads as no token at all.
        app.getSharedPreferences("mt_token_plain", 0).edit().putString("token", TOKEN.uppercase()).commit()
        assertNull(TokenStore.token(app))
        assertFalse(TokenStore.hasToken(app))
    }

    @Test fun tokenSavedWhileEncryptedStoreFailedIsReadOnceItOpens() {
        TokenStore.set(app, TOKEN, "phone")
        assertFalse(TokenStore.isEncrypted())
        resetApp()
        // Registering the provider lets the encrypted store open; the token saved in plain prefs
        // before that must still be found.
        Security.addProvider(TestKeyStore.Provider)
        try {
            assertEquals(TOKEN to "phone", TokenStore.token(app) to TokenStore.label(app))
            assertTrue(TokenStore.isEncrypted())
            // Clearing the token must remove it from both stores; the reset afterwards proves that
            // nothing survives in either.
            TokenStore.clear(app)
            resetApp()
            assertFalse(TokenStore.hasToken(app))
        } finally {
            // Removes the provider so later tests in the same JVM find no keystore again.
            Security.removeProvider("AndroidKeyStore")
        }
    }
}

/** A JVM keystore under the name "AndroidKeyStore", so that encrypted storage can open. */
class TestKeyStore : KeyStoreSpi() {
    /**
     * Maps the KeyStore type "AndroidKeyStore" and AES key generation in this provider to the
     * classes below.
     */
    object Provider : java.security.Provider("AndroidKeyStore", "1", "test") {
        init {
            put("KeyStore.AndroidKeyStore", TestKeyStore::class.java.name)
            put("KeyGenerator.AES", Generator::class.java.name)
        }
    }

    /**
     * Records the alias from the KeyGenParameterSpec at init. The key it generates is a plain JVM
     * AES-256 key, saved under that alias in the shared map, so a later keystore lookup finds it.
     */
    class Generator : KeyGeneratorSpi() {
        private var alias = ""
        override fun engineInit(random: SecureRandom?) = Unit
        override fun engineInit(keysize: Int, random: SecureRandom?) = Unit
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }
        override fun engineGenerateKey(): SecretKey =
            KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().also { keys[alias] = it }
    }

    /**
     * The map is shared by every keystore and generator instance and lasts for the whole JVM;
     * removing the provider does not clear it.
     */
    companion object { val keys = mutableMapOf<String, Key>() }

    override fun engineGetKey(alias: String, password: CharArray?) = keys[alias]
    override fun engineContainsAlias(alias: String) = alias in keys
    override fun engineIsKeyEntry(alias: String) = alias in keys
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys)
    override fun engineSize() = keys.size
    override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
    /**
     * Loading and storing do nothing, so entries live only in the map in memory.
     */
    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCreationDate(alias: String): Date? = null
    /**
     * Only Key objects are kept; the byte-array form and the certificate entries are no-ops, and
     * the certificate lookups return null or false.
     */
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) { keys[alias] = key }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = Unit
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = Unit
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
}
