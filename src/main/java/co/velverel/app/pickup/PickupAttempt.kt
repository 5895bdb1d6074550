/*
 * Creates the identifiers for one pickup submission and ties them to the request fingerprint.
 */
package co.velverel.app.pickup

import java.security.SecureRandom
import java.util.UUID
import kotlin.io.encoding.Base64

data class PickupAttempt(
    val idempotencyKey: String,
    val trackingToken: String,
    val requestFingerprint: String,
) {
    companion object {
        fun make(requestFingerprint: String): PickupAttempt {
            // The 32 random bytes encode to a 43-character unpadded URL-safe token. The
            // idempotency key is a separate random UUID.
            val bytes = ByteArray(32).also(SecureRandom()::nextBytes)
            return PickupAttempt(
                UUID.randomUUID().toString(),
                Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT).encode(bytes),
                requestFingerprint,
            )
        }
    }
}
