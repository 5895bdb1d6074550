/*
 * Stores at most one pickup attempt as a JSON object in PickupReceiptStorage. begin returns the
 * stored attempt when its fingerprint matches. Otherwise it deletes the stored attempt and saves a
 * new one from PickupAttempt.make, so later calls for the same fingerprint reuse it. clear removes
 * the attempt.
 */
package co.velverel.app.pickup

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Stores the current pickup attempt so repeated calls for the same request
 * fingerprint reuse its idempotency key and tracking token.
 */
class PickupAttemptStore(private val storage: PickupReceiptStorage) {

    fun begin(requestFingerprint: String): PickupAttempt {
        // Stored data that cannot be read decodes to null and takes the replace path, as if
        // nothing had been stored.
        storage.load()?.let(::decode)?.let { existing ->
            if (existing.requestFingerprint == requestFingerprint) return existing
        }

        // A stored attempt for a different request is discarded.
        storage.delete()
        return PickupAttempt.make(requestFingerprint)
            .also(::save)
    }

    fun clear() = storage.delete()

    private fun save(attempt: PickupAttempt) {
        val json = buildJsonObject {
            put("idempotencyKey", attempt.idempotencyKey)
            put("trackingToken", attempt.trackingToken)
            put("requestFingerprint", attempt.requestFingerprint)
        }.toString()
        storage.save(json)
    }

    /**
     * A parse failure, a root that is not an object, or a missing, null or non-primitive field
     * throws inside runCatching and yields null.
     */
    private fun decode(value: String): PickupAttempt? = runCatching {
        val root = Json.parseToJsonElement(value).jsonObject
        PickupAttempt(
            idempotencyKey = root["idempotencyKey"].primitiveString(),
            trackingToken = root["trackingToken"].primitiveString(),
            requestFingerprint = root["requestFingerprint"].primitiveString(),
        )
    }.getOrNull()

    /**
     * Throws on an absent key or a JSON null, so decode rejects the whole record instead of
     * producing partial fields.
     */
    private fun JsonElement?.primitiveString(): String =
        this?.jsonPrimitive?.contentOrNull ?: error("Required value was null.")
}
