/*
 * Builds PKCE verifiers and their S256 challenges, both as unpadded URL-safe Base64.
 */
package co.velverel.app.identity

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import kotlin.io.encoding.Base64
import kotlin.text.Charsets

object CustomerPKCE {
    fun makeVerifier(): String {
        val bytes = ByteArray(32)
        // Encoding 32 random bytes without padding gives 43 characters, the lowest length that
        // challenge accepts.
        SecureRandom().nextBytes(bytes)
        return base64Url(bytes)
    }

    @Throws(NoSuchAlgorithmException::class)
    fun challenge(verifier: String): String {
        // Any other length throws IllegalArgumentException before hashing.
        require(verifier.toByteArray(Charsets.US_ASCII).size in 43..128) { "Invalid PKCE verifier" }
        val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII))
        return base64Url(digest)
    }

    private fun base64Url(bytes: ByteArray): String {
        return Base64.UrlSafe
            .withPadding(Base64.PaddingOption.ABSENT)
            .encode(bytes)
    }
}
