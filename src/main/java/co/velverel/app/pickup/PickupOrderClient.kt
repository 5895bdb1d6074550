/*
 * Package JSON readers that throw PickupOrderError.InvalidResponse instead of returning null when
 * a required field is absent or has the wrong shape, and the client that creates pickup orders.
 */
package co.velverel.app.pickup

import co.velverel.app.network.HttpConnection
import co.velverel.app.network.HttpConnectionFactory
import co.velverel.app.network.UrlHttpConnection
import java.io.IOException
import java.net.URI
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

internal fun JsonObject.requiredObject(key: String): JsonObject =
    this[key]?.jsonObject ?: throw PickupOrderError.InvalidResponse

/**
 * Also rejects JSON null and blank content, so "  " fails.
 */
internal fun JsonObject.requiredString(key: String): String =
    this[key]?.jsonPrimitive?.contentOrNull?.takeIf(String::isNotBlank)
        ?: throw PickupOrderError.InvalidResponse

/**
 * Accepts only content that parses as a Long, so 1.5 throws.
 */
internal fun JsonObject.requiredLong(key: String): Long =
    this[key]?.jsonPrimitive?.longOrNull
        ?: throw PickupOrderError.InvalidResponse

class PickupOrderClient(
    private val baseUrl: URI,
    private val publishableKey: String,
    private val connectionFactory: HttpConnectionFactory = HttpConnectionFactory { uri ->
        UrlHttpConnection(uri)
    },
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val customerSession: CustomerAccessTokenProvider = GuestCustomerSession,
) {
    suspend fun submit(request: PickupOrderRequest): PickupOrderConfirmation = withContext(dispatcher) {
        if (!request.isValid) throw PickupOrderError.InvalidRequest
        var connection: HttpConnection? = null
        try {
            val url = baseUrl.toString().trimEnd('/') + "/functions/v1/create-pickup-order"
            val opened = connectionFactory.open(URI(url))
            connection = opened
            opened.method = "POST"
            opened.connectTimeoutMillis = TIMEOUT_MILLIS
            opened.readTimeoutMillis = TIMEOUT_MILLIS
            opened.headers["Content-Type"] = "application/json"
            opened.headers["apikey"] = publishableKey
            val accessToken = customerSession.accessToken()
            if (accessToken != null) opened.headers["Authorization"] = "Bearer $accessToken"
            opened.write(body(request).toString().encodeToByteArray())
            val response = opened.response()
            if (response.statusCode !in 200..299) throw errorFor(response.statusCode, response.body)
            decode(response.body)
        } catch (e: CancellationException) {
            throw e
        } catch (e: PickupOrderError) {
            throw e
        } catch (e: IOException) {
            // Transport failures are reported as offline, anything unexpected as unavailable.
            throw PickupOrderError.Offline
        } catch (e: Throwable) {
            throw PickupOrderError.Unavailable
        } finally {
            connection?.close()
        }
    }

    private fun body(request: PickupOrderRequest): JsonObject = buildJsonObject {
        put("idempotencyKey", request.idempotencyKey)
        put("trackingToken", request.trackingToken)
        put("phone", request.phone.trim())
        put("fullName", request.fullName.trim())
        request.email?.trim()?.takeIf(String::isNotEmpty)?.let { put("email", it) }
        put("location", request.location.wireValue)
        request.privacyPolicyVersion?.let { put("privacyPolicyVersion", it) }
        request.privacyCaptureChannel?.let { put("privacyCaptureChannel", it) }
        put("items", JsonArray(request.items.map { item ->
            buildJsonObject {
                put("variantId", item.variantID.lowercase())
                put("quantity", JsonPrimitive(item.quantity))
            }
        }))
    }

    suspend fun activePickupPrivacyPolicy(): PickupPrivacyPolicy? =
        withContext(dispatcher) {
            var connection: HttpConnection? = null
            try {
                val url = baseUrl.toString().trimEnd('/') +
                    "/rest/v1/rpc/get_active_customer_privacy_policy_v1"
                val opened = connectionFactory.open(URI(url))
                connection = opened
                opened.method = "POST"
                opened.connectTimeoutMillis = TIMEOUT_MILLIS
                opened.readTimeoutMillis = TIMEOUT_MILLIS
                opened.headers["Content-Type"] = "application/json"
                opened.headers["apikey"] = publishableKey
                opened.write(buildJsonObject {
                    put("p_purpose", "pickup_request")
                }.toString().encodeToByteArray())
                val response = opened.response()
                if (response.statusCode !in 200..299) throw PickupOrderError.Unavailable
                val parsed = Json { ignoreUnknownKeys = false }.parseToJsonElement(response.body.decodeToString())
                if (parsed.toString() == "null") return@withContext null
                val payload = parsed.jsonObject
                PickupPrivacyPolicy(
                    version = payload.requiredString("version"),
                    policyUrl = payload.requiredString("policyUrl"),
                    documentSha256 = payload.requiredString("documentSha256"),
                    purposes = (payload["purposes"] as? JsonArray)?.map { it.jsonPrimitive.content }
                        ?: throw PickupOrderError.InvalidResponse,
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: PickupOrderError) {
                throw e
            } catch (e: IOException) {
                throw PickupOrderError.Offline
            } catch (e: Throwable) {
                throw PickupOrderError.Unavailable
            } finally {
                connection?.close()
            }
        }

    private fun decode(body: ByteArray): PickupOrderConfirmation {
        return try {
            val root = Json { ignoreUnknownKeys = false }.parseToJsonElement(body.decodeToString()).jsonObject
            val order = root.requiredObject("order")
            val orderKeys = setOf(
                "publicId",
                "status",
                "location",
                "expiresAt",
                "itemCount",
                "totalCop",
            )
            if (
                root.keys == setOf("apiVersion", "replayed", "order") &&
                root["replayed"]?.jsonPrimitive?.booleanOrNull == true &&
                order.keys == orderKeys
            ) {
                if (order.requiredString("status") in setOf("cancelled", "expired", "collected")) {
                    throw PickupOrderError.ClosedAttempt
                }
                throw PickupOrderError.AlreadyRegistered
            }
            if (
                root.keys != setOf("apiVersion", "replayed", "order", "pickupCode") ||
                order.keys != orderKeys
            ) {
                throw PickupOrderError.InvalidResponse
            }
            val parsed = PickupOrderConfirmation(
                replayed = root["replayed"]?.jsonPrimitive?.booleanOrNull
                    ?: throw PickupOrderError.InvalidResponse,
                publicID = order.requiredString("publicId"),
                location = PickupLocation.fromWire(order.requiredString("location"))
                    ?: throw PickupOrderError.InvalidResponse,
                expiresAt = order.requiredString("expiresAt"),
                itemCount = order.requiredLong("itemCount").takeIf { it <= Int.MAX_VALUE }?.toInt()
                    ?: throw PickupOrderError.InvalidResponse,
                totalCop = order.requiredLong("totalCop"),
                pickupCode = root.requiredString("pickupCode"),
            )
            if (
                root.requiredString("apiVersion") != "v1" ||
                order.requiredString("status") != "reserved" ||
                parsed.publicID.isBlank() ||
                parsed.expiresAt.isBlank() ||
                parsed.itemCount <= 0 ||
                parsed.totalCop < 0 ||
                !Regex("[0-9]{6}").matches(parsed.pickupCode)
            ) {
                throw PickupOrderError.InvalidResponse
            }
            parsed
        } catch (e: PickupOrderError) {
            throw e
        } catch (e: Throwable) {
            throw PickupOrderError.InvalidResponse
        }
    }

    private fun errorFor(statusCode: Int, body: ByteArray): PickupOrderError {
        return when (statusCode) {
            400 -> PickupOrderError.Rejected
            409 -> if (errorCode(body) == "PICKUP_UNAVAILABLE") {
                PickupOrderError.PickupUnavailable
            } else {
                PickupOrderError.Unavailable
            }
            429 -> PickupOrderError.RateLimited
            else -> PickupOrderError.Unavailable
        }
    }

    private fun errorCode(body: ByteArray): String? = runCatching {
        Json { ignoreUnknownKeys = false }.parseToJsonElement(body.decodeToString())
            .jsonObject["error"]?.jsonPrimitive?.contentOrNull
    }.getOrNull()

    private companion object {
        const val TIMEOUT_MILLIS = 15_000
    }
}
