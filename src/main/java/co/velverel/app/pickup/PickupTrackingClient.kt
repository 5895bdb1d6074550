/*
 * Fetches a pickup order's current status from a backend function and turns every outcome into
 * either a validated record or a PickupOrderError. refresh runs on the injected dispatcher, posts
 * the receipt's public id and tracking token as JSON, and hands the raw body to decode. decode
 * checks the exact key set and each field before it builds the record. Transport failures become
 * Offline, non-2xx statuses become TrackingUnavailable or Unavailable, and malformed payloads
 * become InvalidResponse.
 */
package co.velverel.app.pickup

import co.velverel.app.network.HttpConnectionFactory
import co.velverel.app.network.UrlHttpConnection
import java.io.IOException
import java.net.URI
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject

class PickupTrackingClient(
    private val baseUrl: URI,
    private val publishableKey: String,
    private val connectionFactory: HttpConnectionFactory = HttpConnectionFactory(::UrlHttpConnection),
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    suspend fun refresh(receipt: PickupReceipt): PickupTrackingRecord = withContext(dispatcher) {
        // A receipt with no token, or one marked as a terminal summary, fails here before any
        // connection is opened.
        val token = receipt.trackingToken?.takeIf { !receipt.isTerminalSummary } ?: throw PickupOrderError.TrackingUnavailable
        val connection = connectionFactory.open(
            URI("${baseUrl.toString().trimEnd('/')}/functions/v1/get-pickup-tracking"),
        )
        try {
            connection.method = "POST"
            connection.connectTimeoutMillis = TIMEOUT_MILLIS
            connection.readTimeoutMillis = TIMEOUT_MILLIS
            connection.headers["Content-Type"] = "application/json"
            connection.headers["apikey"] = publishableKey
            val body = buildJsonObject {
                put("publicId", JsonPrimitive(receipt.publicID))
                put("trackingToken", JsonPrimitive(token))
            }
            connection.write(body.toString().encodeToByteArray())
            val response = connection.response()
            if (response.statusCode !in 200..299) {
                // Only 404 maps to TrackingUnavailable; any other status outside 200..299, such as
                // 500, becomes Unavailable.
                throw if (response.statusCode == 404) PickupOrderError.TrackingUnavailable else PickupOrderError.Unavailable
            }
            decode(response.body)
        } catch (cause: PickupOrderError) {
            throw cause
        } catch (_: IOException) {
            throw PickupOrderError.Offline
        } catch (_: Throwable) {
            throw PickupOrderError.Unavailable
        } finally {
            // Runs on every path, whether the call succeeds or throws.
            connection.close()
        }
    }

    private fun decode(body: ByteArray): PickupTrackingRecord = try {
        val root = Json { ignoreUnknownKeys = false }.parseToJsonElement(body.decodeToString()).jsonObject
        // This is exact set equality, so any missing key or any extra key fails.
        if (root.keys != setOf("apiVersion", "publicId", "status", "location", "expiresAt", "updatedAt")) {
            throw PickupOrderError.InvalidResponse
        }
        val apiVersion = root.requiredString("apiVersion")
        val publicId = root.requiredString("publicId")
        val status = PickupOrderStatus.fromWire(root.requiredString("status")) ?: throw PickupOrderError.InvalidResponse
        // Location is only checked against known values and is then dropped. It is not part of the
        // record.
        if (PickupLocation.fromWire(root.requiredString("location")) == null) throw PickupOrderError.InvalidResponse
        val expiresAt = root.requiredString("expiresAt")
        val updatedAt = root.requiredString("updatedAt")
        // Their results are discarded. These calls only validate the timestamps, and any exception
        // they throw becomes InvalidResponse, while the record keeps the original strings.
        parseUtc(expiresAt)
        parseUtc(updatedAt)
        if (apiVersion != "v1" || publicId.isBlank()) throw PickupOrderError.InvalidResponse
        PickupTrackingRecord(status, expiresAt, updatedAt)
    } catch (cause: PickupOrderError) {
        throw cause
    } catch (_: Throwable) {
        throw PickupOrderError.InvalidResponse
    }

    /**
     * Used for both connect and read, so each gets 15 seconds.
     */
    private companion object { const val TIMEOUT_MILLIS = 15_000 }
}
