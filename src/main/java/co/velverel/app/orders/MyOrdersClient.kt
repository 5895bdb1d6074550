/*
 * Sends authenticated HTTP calls to server functions that list the customer's orders, request a
 * cancellation and request after-sales service, and builds image and payment-QR URLs from the
 * configured base. Each public suspend method first captures the session, then hands it to a
 * private worker that does the network work on the IO dispatcher. A 401 inside a worker surfaces
 * as the private Unauthorized exception, which the public method answers by refreshing the
 * captured session and calling the worker once more. After a response has been decoded, the worker
 * keeps the result only if session.withCurrent(captured) returns true; otherwise it throws
 * MyOrdersFailure(true).
 */
package co.velverel.app.orders

import co.velverel.app.config.AppConfiguration
import co.velverel.app.delivery.paymentQRURL
import co.velverel.app.identity.CustomerSession
import co.velverel.app.pickup.PickupRecoverySession
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Builds the public product-images URL for an item's image path against the API base. */
fun orderImageURL(base: String, path: String?): String? {
    // A null, empty or whitespace-only path yields null before any checks run.
    val clean = path?.takeIf { it.isNotBlank() } ?: return null
    // Splitting on '/' turns leading, trailing or doubled slashes into empty segments, which fail
    // the one-or-more pattern, so "a//b.png" returns null.
    val parts = clean.split('/')
    // Every segment must match the allowed pattern and must not be a dot segment.
    if (!parts.all { it.matches(Regex("[A-Za-z0-9._-]+")) && it !in setOf(".", "..") }) return null
    // Trailing slashes on the base are trimmed so exactly one joins the parts: base "B/" and path
    // "a/b.png" give "B/storage/v1/object/public/product-images/a/b.png".
    return "${base.trimEnd('/')}/storage/v1/object/public/product-images/$clean"
}

class MyOrdersClient(
    private val configuration: AppConfiguration,
    private val session: CustomerSession,
) {
    /**
     * Retries at most once, and only with the session returned by the refresh.
     */
    suspend fun requestCancellation(id: String, key: String, reason: String): OrderCancellation {
        val captured = session.captureForRequest()
        return try {
            requestCancellation(captured, id, key, reason)
        } catch (error: Unauthorized) {
            // The refresh receives the session that was used in the failed attempt; a null result
            // means there is nothing to retry with.
            val refreshed = session.refreshAfterUnauthorized(captured) ?: throw MyOrdersFailure(true)
            requestCancellation(refreshed, id, key, reason)
        }
    }

    /**
     * Delegates to paymentQRURL with the configured base as a string, returning whatever that
     * function produces.
     */
    fun paymentQR(path: String): String? = paymentQRURL(configuration.baseUrl.toString(), path)
    fun image(path: String?): String? = orderImageURL(configuration.baseUrl.toString(), path)

    private suspend fun requestCancellation(captured: PickupRecoverySession, publicId: String, key: String, reason: String): OrderCancellation {
        // A session without an access token fails here, before any connection is opened.
        val accessToken = captured.accessToken ?: throw MyOrdersFailure(true)
        val cancellation = withContext(Dispatchers.IO) {
            val url = URL("${configuration.baseUrl.toString().trimEnd('/')}/functions/v1/request-order-cancellation")
            val connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = 15_000
                readTimeout = 15_000
                setRequestProperty("Authorization", "Bearer $accessToken")
                setRequestProperty("apikey", configuration.publishableKey)
                setRequestProperty("Content-Type", "application/json")
            }
            try {
                val body = buildJsonObject {
                    put("publicId", publicId)
                    put("key", key)
                    // Only the reason is trimmed; publicId and key are sent exactly as given.
                    put("reason", reason.trim())
                }
                connection.outputStream.use { stream -> stream.write(body.toString().encodeToByteArray()) }
                // Only status 200 continues. 401 becomes Unauthorized so the caller can refresh
                // and retry, 409 becomes CancellationRequestFailure(true), and every other code,
                // including other 2xx codes, becomes CancellationRequestFailure().
                when (connection.responseCode) {
                    401 -> throw Unauthorized()
                    409 -> throw CancellationRequestFailure(true)
                    200 -> Unit
                    else -> throw CancellationRequestFailure()
                }
                val text = connection.inputStream.bufferedReader().use { it.readText() }
                val root = Json.parseToJsonElement(text).jsonObject
                // A missing or different apiVersion makes require throw IllegalArgumentException,
                // which is not mapped to a domain failure.
                require(root["apiVersion"]?.jsonPrimitive?.content == "v1")
                // A body whose cancellation field cannot be decoded is reported as a plain request
                // failure.
                OrderCancellation.decode(root["cancellation"])
                    ?: throw CancellationRequestFailure()
            } finally {
                // Runs on every path, including the throws above, so the connection is released
                // even on a 401 or a decode error.
                connection.disconnect()
            }
        }
        // The block is empty; only the Boolean result matters, and false discards the decoded
        // cancellation.
        if (!session.withCurrent(captured) {}) throw MyOrdersFailure(true)
        return cancellation
    }

    suspend fun requestAfterSales(
        id: String,
        key: String,
        kind: String,
        reason: String,
        items: List<Pair<String, Int>>,
    ): AfterSalesRequest {
        val captured = session.captureForRequest()
        return try {
            // The public method takes kind before reason, but the worker takes reason before kind,
            // so this call order must follow the worker's signature.
            requestAfterSales(captured, id, key, reason, kind, items)
        } catch (error: Unauthorized) {
            val refreshed = session.refreshAfterUnauthorized(captured) ?: throw MyOrdersFailure(true)
            requestAfterSales(refreshed, id, key, reason, kind, items)
        }
    }

    private suspend fun requestAfterSales(
        captured: PickupRecoverySession,
        publicId: String,
        key: String,
        reason: String,
        kind: String,
        items: List<Pair<String, Int>>,
    ): AfterSalesRequest {
        val accessToken = captured.accessToken ?: throw MyOrdersFailure(true)
        val request = withContext(Dispatchers.IO) {
            val url = URL("${configuration.baseUrl.toString().trimEnd('/')}/functions/v1/request-after-sales")
            val connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = 15_000
                readTimeout = 15_000
                setRequestProperty("Authorization", "Bearer $accessToken")
                setRequestProperty("apikey", configuration.publishableKey)
                setRequestProperty("Content-Type", "application/json")
            }
            try {
                val body = buildJsonObject {
                    put("publicId", publicId)
                    put("key", key)
                    put("reason", reason.trim())
                    put("kind", kind)
                    // Each pair becomes an object {"id", "quantity"} in list order; an empty list
                    // sends an empty array.
                    put("items", buildJsonArray {
                        items.forEach { (item, quantity) ->
                            add(buildJsonObject {
                                put("id", item)
                                put("quantity", quantity)
                            })
                        }
                    })
                }
                connection.outputStream.use { it.write(body.toString().encodeToByteArray()) }
                when (connection.responseCode) {
                    401 -> throw Unauthorized()
                    // Uses the same status mapping and failure type as the cancellation request,
                    // including CancellationRequestFailure(true) for 409.
                    409 -> throw CancellationRequestFailure(true)
                    200 -> Unit
                    else -> throw CancellationRequestFailure()
                }
                val root = Json.parseToJsonElement(connection.inputStream.bufferedReader().use { it.readText() }).jsonObject
                require(root["apiVersion"]?.jsonPrimitive?.content == "v1")
                // getValue throws NoSuchElementException when the response has no afterSales
                // field.
                AfterSalesRequest.decode(root.getValue("afterSales"))
            } finally {
                connection.disconnect()
            }
        }
        if (!session.withCurrent(captured) {}) throw MyOrdersFailure(true)
        return request
    }

    suspend fun load(offset: Int = 0, id: String? = null): MyOrdersPage {
        // An id is accepted only as "LP-" with 8 uppercase letters or digits, or "LD-" with 32
        // uppercase hex digits. Because of this, it can be placed in the query string without
        // escaping.
        if (id != null) require(Regex("LP-[A-Z0-9]{8}|LD-[A-F0-9]{32}").matches(id))
        val captured = try {
            session.captureForRequest()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            throw MyOrdersFailure(!session.canRecover())
        }
        return try {
            request(captured, offset, id)
        } catch (error: Unauthorized) {
            val refreshed = session.refreshAfterUnauthorized(captured) ?: throw MyOrdersFailure(!session.canRecover())
            try {
                request(refreshed, offset, id)
            } catch (error: Unauthorized) {
                throw MyOrdersFailure()
            }
        }
    }

    private suspend fun request(captured: PickupRecoverySession, offset: Int, id: String?): MyOrdersPage {
        val accessToken = captured.accessToken ?: throw MyOrdersFailure(true)
        val page = withContext(Dispatchers.IO) {
            // Holds the whole optional parameter: offset 20 with id "LP-AB12CD34" gives
            // "get-my-orders?offset=20&publicId=LP-AB12CD34".
            val separator = if (id == null) "" else "&publicId=" + id
            val url = URL("${configuration.baseUrl.toString().trimEnd('/')}/functions/v1/get-my-orders?offset=$offset$separator")
            // No method is set, so this is a GET with no request body.
            val connection = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 15_000
                setRequestProperty("Authorization", "Bearer $accessToken")
                setRequestProperty("apikey", configuration.publishableKey)
            }
            try {
                if (connection.responseCode == 401) throw Unauthorized()
                // Any 2xx status is accepted here, unlike the POST workers, which require exactly
                // 200.
                if (connection.responseCode !in 200..299) throw MyOrdersFailure()
                val body = connection.inputStream.bufferedReader().use { it.readText() }
                MyOrdersDecoder.decode(body)
            } finally {
                connection.disconnect()
            }
        }
        if (!session.withCurrent(captured) {}) throw MyOrdersFailure(true)
        return page
    }

    /**
     * Private signal that is used only to carry a 401 from a worker to its public caller.
     */
    private class Unauthorized : Exception()
}
