/*
 * Converts a pending pickup record (empty, legacy or v2 attempt) to and from a JSON string tagged
 * with journalVersion 1 and a kind, and checks what it reads back. encode nests the v2 request and
 * its item lines under "request". decode parses the same shape, requires exact key sets, rebuilds
 * the record and runs valid on any v2 attempt. Every decode problem, whether a parse error, a
 * failed require, a missing key or an unknown enum name, goes through safeDecode and ends as a
 * single CORRUPT failure.
 */
package co.velverel.app.pickup

import java.util.UUID
import kotlin.io.encoding.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

internal object PickupPendingCodec {
    fun encode(record: PickupPendingRecord): String {
        val root = buildJsonObject {
            put("journalVersion", 1)
            when (record) {
                PickupPendingRecord.Empty -> put("kind", "empty")
                is PickupPendingRecord.Legacy -> {
                    put("kind", "legacy")
                    put("original", record.original)
                }

                is PickupPendingRecord.V2 -> {
                    val attempt = record.attempt
                    put("kind", "v2")
                    // Nullable fields are written as explicit JSON null rather than left out,
                    // because decode's requireKeys expects these keys to be present.
                    put("ownerUserID", attempt.ownerUserID?.let(::JsonPrimitive) ?: JsonNull)
                    put("recoveryToken", attempt.recoveryToken)
                    put("state", attempt.state.name)
                    put("cartSnapshotFingerprint", attempt.cartSnapshotFingerprint)
                    putJsonObject("request") {
                        put("idempotencyKey", attempt.request.idempotencyKey)
                        put("trackingToken", attempt.request.trackingToken)
                        put("phone", attempt.request.phone)
                        put("fullName", attempt.request.fullName)
                        put("email", attempt.request.email?.let(::JsonPrimitive) ?: JsonNull)
                        put("location", attempt.request.location.wireValue)
                        put("privacyPolicyVersion", attempt.request.privacyPolicyVersion?.let(::JsonPrimitive) ?: JsonNull)
                        put("privacyCaptureChannel", attempt.request.privacyCaptureChannel?.let(::JsonPrimitive) ?: JsonNull)
                        // promotion is left out when null instead of written as null, since decode
                        // accepts it being absent but only accepts a string when it is there.
                        attempt.request.promotion?.let { put("promotion", it) }
                        putJsonArray("items") {
                            attempt.request.items.forEach { line ->
                                addJsonObject {
                                    put("variantID", line.variantID)
                                    put("quantity", line.quantity)
                                    // expectedPriceCop is also left out when null; decode accepts
                                    // it only as an unquoted number.
                                    line.expectedPriceCop?.let { put("expectedPriceCop", it) }
                                }
                            }
                        }
                    }
                }
            }
        }
        return root.toString()
    }

    fun decode(value: String): PickupPendingRecord = safeDecode {
        val root = Json.parseToJsonElement(value).jsonObject
        // number rejects string primitives, so a quoted "1" fails even though its content is 1.
        require(root.number("journalVersion") == 1)
        when (root.string("kind")) {
            "empty" -> {
                // requireKeys compares exact key sets, so an extra key fails just as a missing one
                // does.
                root.requireKeys("journalVersion", "kind")
                PickupPendingRecord.Empty
            }
            "legacy" -> {
                root.requireKeys("journalVersion", "kind", "original")
                val original = root.string("original")
                // The embedded original must itself parse as a legacy JSON object that passes
                // validateLegacy, or the whole record is rejected.
                validateLegacy(original)
                PickupPendingRecord.Legacy(original)
            }
            "v2" -> {
                root.requireKeys(
                    "journalVersion", "kind", "ownerUserID", "recoveryToken", "state",
                    "cartSnapshotFingerprint", "request",
                )
                // getValue throws when "request" is missing or not an object, and safeDecode turns
                // that into CORRUPT.
                val requestObject = root.getValue("request").jsonObject
                // "promotion" is optional, every other request key is required
                JsonObject(requestObject.filterKeys { it != "promotion" }).requireKeys(
                    "idempotencyKey", "trackingToken", "phone", "fullName", "email",
                    "location", "privacyPolicyVersion", "privacyCaptureChannel", "items",
                )
                val request = PickupOrderRequest(
                    idempotencyKey = requestObject.string("idempotencyKey"),
                    trackingToken = requestObject.string("trackingToken"),
                    phone = requestObject.string("phone"),
                    fullName = requestObject.string("fullName"),
                    email = requestObject.nullableString("email"),
                    location = requireNotNull(requestObject.string("location").let(PickupLocation::fromWire)),
                    items = requestObject.getValue("items").jsonArray.map { item ->
                        val line = item.jsonObject
                        // "expectedPriceCop" is optional
                        JsonObject(line.filterKeys { it != "expectedPriceCop" }).requireKeys("variantID", "quantity")
                        PickupOrderLine(
                            variantID = line.string("variantID"),
                            quantity = line.number("quantity"),
                            expectedPriceCop = line["expectedPriceCop"]?.let {
                                val primitive = it.jsonPrimitive
                                // The price must be an unquoted JSON number that long can parse,
                                // so 15000 passes and "15000" fails.
                                require(!primitive.isString)
                                primitive.long
                            },
                        )
                    },
                    privacyPolicyVersion = requestObject.nullableString("privacyPolicyVersion"),
                    privacyCaptureChannel = requestObject.nullableString("privacyCaptureChannel"),
                    promotion = requestObject["promotion"]?.let {
                        val primitive = it.jsonPrimitive
                        require(primitive.isString)
                        primitive.content
                    },
                )
                // valueOf throws on an unknown state name. The also step then rejects attempts
                // that are well formed but fail valid's format rules.
                PickupPendingRecord.V2(PendingPickupAttempt(
                    request = request,
                    recoveryToken = root.string("recoveryToken"),
                    ownerUserID = root.nullableString("ownerUserID"),
                    state = PickupPendingState.valueOf(root.string("state")),
                    cartSnapshotFingerprint = root.string("cartSnapshotFingerprint"),
                ).also { require(valid(it)) })
            }
            else -> error("Unknown journal")
        }
    }

    /**
     * Each part must pass, and && stops at the first failure. For example, a null ownerUserID is
     * accepted, but an uppercase UUID is not, because uuid compares against the lowercase
     * canonical form.
     */
    fun valid(attempt: PendingPickupAttempt): Boolean =
        attempt.request.isValid &&
            uuid(attempt.request.idempotencyKey) &&
            attempt.request.items.all { uuid(it.variantID) } &&
            secret(attempt.request.trackingToken) &&
            secret(attempt.recoveryToken) && attempt.recoveryToken != attempt.request.trackingToken &&
            (attempt.ownerUserID == null || uuid(attempt.ownerUserID)) &&
            attempt.cartSnapshotFingerprint.matches(Regex("""cart-v2:[0-9a-f]{64}""")) &&
            // privacy fields are either both absent or both present and non-blank
            ((attempt.request.privacyPolicyVersion == null && attempt.request.privacyCaptureChannel == null) ||
                (attempt.request.privacyPolicyVersion?.isNotBlank() == true && attempt.request.privacyCaptureChannel?.isNotBlank() == true))

    /**
     * Legacy payloads need exactly these three keys, a canonical UUID key, a secret-format
     * tracking token and a non-blank fingerprint.
     */
    fun validateLegacy(value: String) = safeDecode {
        val root = Json.parseToJsonElement(value).jsonObject
        root.requireKeys("idempotencyKey", "trackingToken", "requestFingerprint")
        require(uuid(root.string("idempotencyKey")))
        require(secret(root.string("trackingToken")))
        require(root.string("requestFingerprint").isNotBlank())
    }

    /**
     * The round-trip comparison accepts only the lowercase 36-character form, because fromString
     * also accepts short or uppercase spellings whose toString differs.
     */
    fun uuid(value: String): Boolean = runCatching { UUID.fromString(value).toString() == value }.getOrDefault(false)

    // a secret is 32 bytes in canonical unpadded URL-safe Base64
    private fun secret(value: String): Boolean = runCatching {
        // 43 characters give 258 bits for a 256-bit value. Decoding and then re-encoding must
        // reproduce the input, which rejects spellings whose two spare bits are nonzero, so each
        // 32-byte value has exactly one accepted string.
        val decoder = Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT)
        value.matches(Regex("[A-Za-z0-9_-]{43}")) && decoder.decode(value).size == 32 &&
            decoder.encode(decoder.decode(value)) == value
    }.getOrDefault(false)

    /**
     * Only Exception is caught, so an Error still propagates. All decode failures therefore reach
     * callers as the CORRUPT reason.
     */
    private fun <T> safeDecode(block: () -> T): T = try {
        block()
    } catch (_: Exception) {
        fail(PickupJournalFailure.Reason.CORRUPT)
    }

    /**
     * expected becomes a set, so a name listed twice counts once.
     */
    private fun JsonObject.requireKeys(vararg expected: String) =
        require(keys == expected.toSet())

    /**
     * isString is false for numbers, booleans and JsonNull, so each of these is rejected where a
     * string is required.
     */
    private fun JsonObject.string(key: String): String = getValue(key).jsonPrimitive.also {
        require(it.isString)
    }.content

    /**
     * An explicit JSON null gives null, but a missing key still throws from getValue.
     */
    private fun JsonObject.nullableString(key: String): String? = if (getValue(key) == JsonNull) {
        null
    } else {
        string(key)
    }

    /**
     * The int accessor throws when the content is not a whole number in Int range, such as 1.5 or
     * 3000000000.
     */
    private fun JsonObject.number(key: String): Int = getValue(key).jsonPrimitive.also {
        require(!it.isString)
    }.int
}
