/*
 * Sends a customer's privacy-right request to a REST RPC endpoint and turns the JSON reply into a
 * receipt. `submit` runs on the IO dispatcher, takes the access token from the session, posts the
 * right's wire value with apikey and bearer headers, and hands the body to `decode`. Every failure
 * surfaces as a `CustomerPrivacyRequestError`: a missing token or an HTTP 401 gives
 * `SessionRequired`, and anything else gives `Unavailable`. The connection factory can be swapped;
 * by default it opens a real `HttpURLConnection`.
 */
package co.velverel.app.identity

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

internal class CustomerPrivacyRequestClient(
    private val baseUrl: String,
    private val publishableKey: String,
    private val session: CustomerSession,
    private val openConnection: (URL) -> HttpURLConnection = { url -> url.openConnection() as HttpURLConnection },
) {
    suspend fun submit(right: CustomerPrivacyRight): CustomerPrivacyRequestReceipt = withContext(Dispatchers.IO) {
        // Without a token no connection is opened and nothing is sent.
        val accessToken = session.accessToken() ?: throw CustomerPrivacyRequestError.SessionRequired
        // Trimming trailing slashes makes a base of "host/" and one of "host" both give a single
        // slash before /rest.
        val connection = openConnection(
            URL("${baseUrl.trimEnd('/')}/rest/v1/rpc/request_customer_privacy_right_v1"),
        )
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            connection.setRequestProperty("apikey", publishableKey)
            connection.setRequestProperty("Authorization", "Bearer $accessToken")
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { stream ->
                val body = buildJsonObject { put("p_request_type", right.wireValue) }
                stream.write(body.toString().toByteArray(Charsets.UTF_8))
            }
            // 401 is checked before the general range, so a rejected token reads as
            // `SessionRequired` rather than `Unavailable`.
            if (connection.responseCode == 401) throw CustomerPrivacyRequestError.SessionRequired
            if (connection.responseCode !in 200..299) throw CustomerPrivacyRequestError.Unavailable
            decode(connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
        } catch (error: CustomerPrivacyRequestError) {
            throw error
        } catch (_: Throwable) {
            throw CustomerPrivacyRequestError.Unavailable
        } finally {
            // Runs on success and on every error path.
            connection.disconnect()
        }
    }

    companion object {
        fun decode(raw: String): CustomerPrivacyRequestReceipt {
            return try {
                // The reply must be an object holding all four keys; a missing key fails `!!`, and
                // the catch turns that into `Unavailable`.
                val value = Json.parseToJsonElement(raw).jsonObject
                CustomerPrivacyRequestReceipt(
                    publicId = value["publicId"]!!.jsonPrimitive.content,
                    requestType = value["requestType"]!!.jsonPrimitive.content,
                    status = value["status"]!!.jsonPrimitive.content,
                    receivedAt = value["receivedAt"]!!.jsonPrimitive.content,
                )
            } catch (_: Throwable) {
                throw CustomerPrivacyRequestError.Unavailable
            }
        }
    }
}
