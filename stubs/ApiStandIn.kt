// STAND-IN, not the app's API server, which can't be had here. It serves
// GET https://money.app.example/app-api.php?v=1 on 127.0.0.1:443 (the test JVM's hosts file maps
// the name here; its certificate is made by keytool at build time in target/api-tls). It answers
// from a JSON data file, read again on each request: {"<token>": record, ...}. A record holds
// user, currency, tz, gcal_connected, inbox_unread, notifications and calendar and is sent with
// ok=true; a record with "error" is sent as {"ok": false, "error": ...}. An unknown token gets 401.
package com.weltevik.money.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONObject

class ApiStandIn(private val data: File) : AutoCloseable {
    private val server: HttpsServer

    init {
        // The default provider on purpose: under Robolectric that is Conscrypt, and asking for
        // SunJSSE after it breaks TLS for the whole JVM.
        val ctx = SSLContext.getInstance("TLS")
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(load("server.p12"), PASS)
        ctx.init(kmf.keyManagers, null, null)
        server = HttpsServer.create(InetSocketAddress(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)), 443), 0)
        server.httpsConfigurator = HttpsConfigurator(ctx)
        server.createContext("/") { ex ->
            val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val record = JSONObject(data.readText()).optJSONObject(token ?: "")
            val (status, reply) = when {
                ex.requestMethod != "GET" || ex.requestURI.toString() != "/app-api.php?v=1" -> 404 to JSONObject()
                record == null -> 401 to JSONObject().put("ok", false).put("error", "token")
                record.has("error") -> 200 to JSONObject().put("ok", false).put("error", record.get("error"))
                else -> 200 to JSONObject(record.toString()).put("ok", true)
            }
            val bytes = reply.toString().toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        // The client side: this JVM trusts the stand-in's certificate.
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        tmf.init(load("trust.p12"))
        HttpsURLConnection.setDefaultSSLSocketFactory(
            SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) }.socketFactory
        )
    }

    override fun close() = server.stop(0)

    private companion object {
        val PASS = "changeit".toCharArray()

        fun load(name: String): KeyStore = KeyStore.getInstance("PKCS12").apply {
            File(System.getProperty("api.tls.dir") ?: "target/api-tls", name).inputStream().use { load(it, PASS) }
        }
    }
}
