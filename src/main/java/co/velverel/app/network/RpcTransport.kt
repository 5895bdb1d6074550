/*
 * Sends one JSON RPC as an HTTP POST and returns the response bytes. The connection is fully
 * configured before the body is written, every failure surfaces as a CatalogRepositoryError, and
 * an opened connection is closed on every path.
 */
package co.velverel.app.network

import co.velverel.app.catalog.model.CatalogRepositoryError
import java.io.IOException
import java.net.URI
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

/**
 * Executes one POST to an RPC endpoint and returns the raw response bytes: name-check the RPC, send
 * JSON with the publishable key + JSON content type, and map every failure to a [CatalogRepositoryError]
 * (offline for I/O failure, server for anything else). Connections come from [connectionFactory],
 * by default a [UrlHttpConnection].
 */
class RpcTransport(
    private val baseUrl: URI,
    private val publishableKey: String,
    private val connectionFactory: HttpConnectionFactory = HttpConnectionFactory(::UrlHttpConnection),
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
) {

    /** Executes `rpc` with `body` on [dispatcher], returning the raw response body. */
    suspend fun execute(rpc: String, body: JsonObject): ByteArray = withContext(dispatcher) {
        // The name is rejected before any connection opens: "get_pets" passes, while "Get-Pets" or
        // an empty name fails.
        if (!RPC_NAME.matches(rpc)) throw CatalogRepositoryError.InvalidResponse

        // Trimming avoids a double slash: a base of "h/" with rpc "x" gives "h/rest/v1/rpc/x".
        val path = baseUrl.toString().trimEnd('/') + "/rest/v1/rpc/" + rpc
        val connection = connectionFactory.open(URI(path))
        try {
            connection.method = "POST"
            connection.connectTimeoutMillis = TIMEOUT_MILLIS
            connection.readTimeoutMillis = TIMEOUT_MILLIS
            connection.headers["Content-Type"] = "application/json"
            connection.headers["apikey"] = publishableKey

            // Headers must already be set here, because the connection sends them when it writes.
            connection.write(body.toString().encodeToByteArray())
            val response = connection.response()

            // Any status outside 200–299, such as 404 or 500, becomes Server, and the body is
            // dropped.
            if (response.statusCode !in 200..299) {
                throw CatalogRepositoryError.Server
            }
            response.body
        } catch (error: CatalogRepositoryError) {
            // This clause must come before the ones below, or the Throwable catch would turn
            // InvalidResponse into Server.
            throw error
        } catch (_: IOException) {
            // Connection and timeout failures end up here.
            throw CatalogRepositoryError.Offline
        } catch (_: Throwable) {
            throw CatalogRepositoryError.Server
        } finally {
            connection.close()
        }
    }

    private companion object {
        val RPC_NAME = Regex("^[a-z0-9_]+$")
        /**
         * Applied to both the connect and read timeouts, in milliseconds.
         */
        const val TIMEOUT_MILLIS = 15_000
    }
}
