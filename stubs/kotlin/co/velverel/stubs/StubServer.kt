/*
 * Replacement for the app's Supabase-style backend (stand-in, not the real service): a small HTTP
 * server bound to 127.0.0.1 that does the work on its own in-memory data. PostgREST RPCs answer
 * under /rest/v1/rpc/<name>, functions under /functions/v1/<name>, the sign-in stand-in under
 * /auth/v1/ and the product photos under /storage/v1/object/public/. Each area registers its
 * endpoints (CatalogRoutes, PickupRoutes, OrderRoutes, PushRoutes), every answer in the shape the
 * app's decoders check. Start it alone with `main`, or inside a test with
 * `StubServer(0).start()`.
 */
package co.velverel.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/** The publishable key prefix that every request's `apikey` header must carry. */
const val STUB_KEY_PREFIX = "sb_publishable_"

/** One request as the handlers see it. */
class StubRequest(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    private val headers: Map<String, String>,
    val body: String,
) {
    fun header(name: String): String? = headers[name.lowercase()]

    /** The request body as a JSON object (an empty object for an empty body). */
    val json: JsonObject by lazy { if (body.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(body).jsonObject }

    /** The bearer token of the Authorization header, if any. */
    val bearer: String? get() = header("Authorization")?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotEmpty() }
}

/** One answer: status, body and extra headers. */
class StubResponse(
    val status: Int,
    val body: String = "",
    val contentType: String = "application/json",
    val headers: Map<String, String> = emptyMap(),
    val bytes: ByteArray = body.encodeToByteArray(),
) {
    companion object {
        fun json(value: JsonElement, status: Int = 200) = StubResponse(status, value.toString())
        fun error(status: Int, code: String) = StubResponse(status, """{"code":"$code","message":"$code"}""")
    }
}

typealias StubHandler = (StubRequest) -> StubResponse

/** One order kept by the replacement, shared by pickup, delivery and the order history. */
class StoredOrder(
    val publicId: String,
    val kind: String,
    val customerUserId: String?,
    val createdAtMillis: Long,
    val fields: MutableMap<String, Any?> = ConcurrentHashMap(),
)

class StubServer(private val requestedPort: Int = Integer.getInteger("stub.port", 54321)) {
    private val routes = ConcurrentHashMap<String, Pair<Boolean, StubHandler>>()
    private var server: HttpServer? = null

    /** Bearer access token → customer user id, filled by the sign-in stand-in. */
    val accessTokens = ConcurrentHashMap<String, String>()

    /** Privacy consents as "user purpose version", shared by the privacy RPCs and delivery checkout. */
    val consents: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Every order made through the replacement, oldest first. */
    val orders = CopyOnWriteArrayList<StoredOrder>()

    val port: Int get() = server?.address?.port ?: requestedPort
    val baseUrl: String get() = "http://127.0.0.1:$port"

    /** Registers [handler] for [method] and exact [path]; [keyed] endpoints need the `apikey` header. */
    fun route(method: String, path: String, keyed: Boolean = true, handler: StubHandler) {
        routes["$method $path"] = keyed to handler
    }

    /** The customer user id behind the request's bearer token, if the token was issued here. */
    fun customerOf(request: StubRequest): String? = request.bearer?.let { accessTokens[it] }

    init {
        catalogRoutes(this)
        pickupRoutes(this)
        orderRoutes(this)
        pushRoutes(this)
    }

    fun start(): StubServer {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", requestedPort), 0)
        http.createContext("/") { exchange -> handle(exchange) }
        http.start()
        server = http
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val response = try {
            val request = StubRequest(
                method = exchange.requestMethod,
                path = exchange.requestURI.path,
                query = parseQuery(exchange.requestURI.rawQuery),
                headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() },
                body = exchange.requestBody.readBytes().decodeToString(),
            )
            val route = routes["${request.method} ${request.path}"]
            when {
                route == null -> StubResponse.error(404, "not_found")
                route.first && request.header("apikey")?.startsWith(STUB_KEY_PREFIX) != true ->
                    StubResponse.error(401, "invalid_api_key")
                else -> route.second(request)
            }
        } catch (error: Exception) {
            StubResponse.error(400, "bad_request")
        }
        val bytes = response.bytes
        response.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        if (bytes.isNotEmpty()) exchange.responseHeaders.add("Content-Type", response.contentType)
        exchange.sendResponseHeaders(response.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
            val name = pair.substringBefore('=')
            val value = pair.substringAfter('=', "")
            URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }
}

fun main() {
    val server = StubServer().start()
    println("Replacement backend listening on ${server.baseUrl}")
    Thread.currentThread().join()
}
