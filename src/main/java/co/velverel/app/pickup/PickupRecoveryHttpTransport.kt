/*
 * Sends a pending pickup attempt to a remote HTTP function, either to create the order or to
 * recover its confirmation, and turns the response into a PickupRecoverySummary or a typed
 * PickupRecoveryFailure. create and recover both go through send, which checks the session and
 * attempt, builds the JSON body, picks the endpoint and calls the injected exchange. nowMillis is
 * read only to turn an HTTP-date Retry-After into a delay.
 */
package co.velverel.app.pickup

import co.velverel.app.promotions.promotionRejections
import java.net.URI
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class PickupRecoveryHttpTransport(
    private val baseUrl: URI,
    private val publishableKey: String,
    private val exchange: PickupRecoveryHttpExchange = UrlPickupRecoveryHttpExchange(),
    private val nowMillis: () -> Long = System::currentTimeMillis,
) : PickupRecoveryTransport {
    override suspend fun create(
        attempt: PendingPickupAttempt,
        session: PickupRecoverySession,
    ): PickupRecoverySummary = send(attempt, session, recovering = false)

    override suspend fun recover(
        attempt: PendingPickupAttempt,
        session: PickupRecoverySession,
    ): PickupRecoverySummary = send(attempt, session, recovering = true)

    private suspend fun send(
        attempt: PendingPickupAttempt,
        session: PickupRecoverySession,
        recovering: Boolean,
    ): PickupRecoverySummary {
        // The session must belong to the attempt's owner. An anonymous session (null owner) must
        // carry no token, and a signed-in session must carry a non-blank one.
        if (
            attempt.ownerUserID != session.ownerUserID ||
            session.ownerUserID == null && session.accessToken != null ||
            session.ownerUserID != null && session.accessToken.isNullOrBlank()
        ) {
            throw PickupRecoveryFailure(PickupRecoveryFailure.Reason.SESSION_INVALID)
        }
        val request = attempt.request
        // Recovery skips draft validation because its body carries only the idempotency key and
        // the recovery token.
        if (
            !PickupPendingCodec.valid(attempt) ||
            !recovering && !validDraft(request)
        ) {
            throw PickupRecoveryFailure(PickupRecoveryFailure.Reason.INVALID_REQUEST)
        }
        val payload = buildJsonObject {
            put("idempotencyKey", request.idempotencyKey)
            put("recoveryToken", attempt.recoveryToken)
            // Only creation sends order details; a recovery body stays at two fields.
            if (!recovering) {
                put(
                    "apiVersion",
                    if (request.promotion == null) "v2" else "v3",
                )
                put("trackingToken", request.trackingToken)
                put("phone", request.phone)
                put("fullName", request.fullName)
                put("email", request.email?.let(::JsonPrimitive) ?: JsonNull)
                put("location", request.location.wireValue)
                request.privacyPolicyVersion?.let { put("privacyPolicyVersion", it) }
                request.privacyCaptureChannel?.let { put("privacyCaptureChannel", it) }
                request.promotion?.let {
                    // The promotion is stored as a JSON string and is embedded as parsed JSON, not
                    // quoted. It is sent with an empty combos array.
                    put("promotion", Json.parseToJsonElement(it))
                    put("combos", JsonArray(emptyList()))
                }
                put(
                    "items",
                    JsonArray(
                        request.items.map { line ->
                            buildJsonObject {
                                put("variantId", line.variantID)
                                put("quantity", line.quantity)
                                if (request.promotion != null) {
                                    // requireNotNull means every line of a promotional order must
                                    // carry its expected price.
                                    put("expectedPriceCop", requireNotNull(line.expectedPriceCop))
                                }
                            }
                        },
                    ),
                )
            }
        }
        try {
            val function =
                when {
                    recovering -> "recover-pickup-confirmation"
                    request.promotion != null -> "create-pickup-order-v3"
                    else -> "create-pickup-order-v2"
                }
            val headers = linkedMapOf(
                "Content-Type" to "application/json",
                "apikey" to publishableKey,
                "Cache-Control" to "no-store",
            )
            // Authorization is sent only with a token, so anonymous calls rely on the apikey
            // header alone.
            session.accessToken?.let { headers["Authorization"] = "Bearer $it" }
            val response = exchange.execute(
                PickupRecoveryHttpRequest(
                    url = URI("${baseUrl.toString().trimEnd('/')}/functions/v1/$function"),
                    headers = headers,
                    body = payload.toString().encodeToByteArray(),
                ),
            )
            // A 409 on a promotional create becomes PROMOTION_REJECTED only if the body's error
            // code is a known rejection. An unreadable body or an unknown code falls through to
            // the status switch, where 409 maps to UNAVAILABLE.
            if (!recovering && request.promotion != null && response.status == 409) {
                val rejection = runCatching {
                    Json.parseToJsonElement(response.body.decodeToString())
                        .jsonObject["error"]?.jsonPrimitive?.content
                }.getOrNull()
                if (rejection in promotionRejections) {
                    throw PickupRecoveryFailure(
                        PickupRecoveryFailure.Reason.PROMOTION_REJECTED,
                        code = rejection,
                    )
                }
            }
            return when (response.status) {
                in 200..299 -> PickupRecoveryProtocol.decode(response.body)
                404 ->
                    throw PickupRecoveryFailure(
                        PickupRecoveryFailure.Reason.NOT_AVAILABLE,
                    )
                401, 403 ->
                    throw PickupRecoveryFailure(
                        PickupRecoveryFailure.Reason.SESSION_INVALID,
                    )
                429 -> {
                    val retryAfter = response.headers.entries
                        .firstOrNull { it.key.equals("Retry-After", ignoreCase = true) }
                        ?.value
                    throw PickupRecoveryFailure(
                        PickupRecoveryFailure.Reason.RATE_LIMITED,
                        retryAfterMillis = retryAfter(retryAfter),
                    )
                }
                else ->
                    throw PickupRecoveryFailure(
                        PickupRecoveryFailure.Reason.UNAVAILABLE,
                    )
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: PickupRecoveryFailure) {
            throw error
        } catch (_: Exception) {
            throw PickupRecoveryFailure(PickupRecoveryFailure.Reason.UNAVAILABLE)
        }
    }

    // Retry-After is either delta-seconds or an HTTP date; anything else falls back to 15 minutes.
    private fun retryAfter(value: String?): Long {
        val token = value?.trim() ?: return 15 * 60_000
        if (token.matches(Regex("[0-9]+"))) {
            // A digit string too long for Long, or any value whose milliseconds would overflow, is
            // capped at Long.MAX_VALUE. For example, "120" becomes 120000.
            val seconds = token.toLongOrNull() ?: return Long.MAX_VALUE
            return if (seconds <= Long.MAX_VALUE / 1_000L) {
                seconds * 1_000
            } else {
                Long.MAX_VALUE
            }
        }
        val instant = ParsePosition(0)
        val date =
            SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).apply {
                // Strict parsing rejects impossible dates instead of rolling them over.
                isLenient = false
                timeZone = TimeZone.getTimeZone("GMT")
            }.parse(token, instant)
        // If the parse stops before the end of the token, the header has trailing text and is
        // treated as unparseable.
        return if (date == null || instant.index != token.length) {
            15 * 60_000
        } else {
            (date.time - nowMillis()).coerceAtLeast(0)
        }
    }
}
