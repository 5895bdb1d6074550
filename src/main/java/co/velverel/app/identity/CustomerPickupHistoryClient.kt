/*
 * Fetches the signed-in customer's pickup orders over HTTP and turns every failure into a
 * CustomerPickupHistoryError case. The token is checked before any network work. The request runs
 * on the IO dispatcher, and the decoder parses the body. The connection factory can be replaced,
 * so tests can supply their own HttpURLConnection.
 */
package co.velverel.app.identity

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CustomerPickupHistoryClient(
    private val baseUrl: String,
    private val publishableKey: String,
    private val customerSession: CustomerSession,
    private val openConnection: (URL) -> HttpURLConnection = { url -> url.openConnection() as HttpURLConnection },
) {
    suspend fun load(limit: Int = 50): List<CustomerPickupHistoryItem> {
        // A limit outside 1..50 throws IllegalArgumentException. It is not clamped.
        require(limit in 1..50)
        // A missing or blank token fails fast with no request made.
        val token = customerSession.accessToken()?.takeIf { it.isNotBlank() }
            ?: throw CustomerPickupHistoryError.SessionRequired

        return withContext(Dispatchers.IO) {
            val endpoint = URL("${baseUrl.trimEnd('/')}/functions/v1/get-my-pickup-orders?limit=$limit")
            val connection = openConnection(endpoint)

            try {
                connection.apply {
                    requestMethod = "GET"
                    connectTimeout = 15_000
                    readTimeout = 15_000
                    setRequestProperty("apikey", publishableKey)
                    setRequestProperty("Authorization", "Bearer $token")
                }
                // Reading responseCode sends the request. A 401 is treated as an ended session,
                // and any other non-2xx status counts as Unavailable.
                if (connection.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    throw CustomerPickupHistoryError.SessionRequired
                }
                if (connection.responseCode !in 200..299) {
                    throw CustomerPickupHistoryError.Unavailable
                }

                val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                CustomerPickupHistoryDecoder.decode(body)
            } catch (_: UnknownHostException) {
                throw CustomerPickupHistoryError.Offline
            } catch (_: SocketTimeoutException) {
                throw CustomerPickupHistoryError.Offline
            } catch (_: ConnectException) {
                throw CustomerPickupHistoryError.Offline
            } finally {
                connection.disconnect()
            }
        }
    }
}
