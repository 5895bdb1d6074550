/*
 * Replacement backend (a stand-in, not the real service): the push registration endpoint and the
 * app vendor's download site. sync-pickup-push keeps each installation's last registration (its
 * owner taken from the bearer token) and echoes the revision; UpdateSite serves the manifest of
 * the newest published release over HTTPS at app-vendor.example (127.0.0.1:443 by the run's
 * jdk.net.hosts.file), with the key pair stubs/tls.sh makes at build time.
 */
package co.velverel.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

private val registrations = WeakHashMap<StubServer, MutableMap<String, JsonObject>>()

/** Each installation's last synced body, plus `owner` (null for a guest), by installation id. */
val StubServer.pushRegistrations: MutableMap<String, JsonObject>
    get() = synchronized(registrations) { registrations.getOrPut(this) { ConcurrentHashMap() } }

internal fun pushRoutes(server: StubServer) {
    server.route("POST", "/functions/v1/sync-pickup-push") { request ->
        val body = request.json
        val id = body.getValue("installationId").jsonPrimitive.content
        val revision = body.getValue("revision").jsonPrimitive.long
        val owner = server.customerOf(request)
        val previous = server.pushRegistrations[id]
        when {
            request.bearer != null && owner == null -> StubResponse.error(401, "invalid_token")
            previous != null && previous["installationSecret"] != body["installationSecret"] -> StubResponse.error(403, "installation_secret")
            previous != null && previous.getValue("revision").jsonPrimitive.long >= revision -> StubResponse.error(409, "stale_revision")
            else -> {
                server.pushRegistrations[id] = JsonObject(body + ("owner" to JsonPrimitive(owner)))
                StubResponse.json(buildJsonObject { put("apiVersion", "v1"); put("revision", revision) })
            }
        }
    }
}

/** The vendor's download site; tests start it, publish releases and stop it. */
class UpdateSite(private val port: Int = 443) {
    /** Published manifests; latest.json is the one with the highest versionCode. */
    val releases = CopyOnWriteArrayList<JsonObject>()
    private var server: HttpsServer? = null

    fun publish(versionCode: Int, versionName: String, minSdk: Int = 23) = releases.add(buildJsonObject {
        put("schemaVersion", 1); put("applicationId", "co.velverel.app"); put("versionCode", versionCode)
        put("versionName", versionName); put("minSdk", minSdk); put("downloadPage", "https://app-vendor.example/app#descargas")
    })

    fun start(): UpdateSite {
        val password = "changeit".toCharArray()
        val keyStore = File(System.getProperty("javax.net.ssl.trustStore")).resolveSibling("site.p12")
        val keys = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, password) } }
        val tls = SSLContext.getInstance("TLS")
        tls.init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers, null, null)
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/downloads/android/latest.json") { exchange ->
                val latest = releases.maxByOrNull { it.getValue("versionCode").jsonPrimitive.int }?.toString()?.encodeToByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(if (latest == null) 404 else 200, latest?.size?.toLong() ?: -1)
                latest?.let { bytes -> exchange.responseBody.use { it.write(bytes) } }
                exchange.close()
            }
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }
}
