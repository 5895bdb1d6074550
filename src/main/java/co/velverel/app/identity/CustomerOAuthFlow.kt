/*
 * Holds one sign-in's state, verifier and expiry, and turns a callback URL into an authorization
 * code at most once. It checks reuse, expiry, state match and code presence, in that order, before
 * marking the flow completed.
 */
package co.velverel.app.identity

import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest

/** One in-progress browser sign-in. */
class CustomerOAuthFlow(
    /** State value for this sign-in. */
    val state: String,

    /** Verifier for this sign-in. */
    val verifier: String,

    /** Absolute expiry in milliseconds since epoch. */
    val expiresAt: Long
) {
    /**
     * Set only after every check passes, so a rejected callback can be retried until expiry.
     */
    private var completed: Boolean = false

    /** Extracts the single-use authorization code from [callback]; malformed or reused callbacks fail closed. */
    fun complete(callback: String, now: Long): String {
        if (completed) throw CustomerOAuthError.AlreadyCompleted
        if (now > expiresAt) throw CustomerOAuthError.Expired

        val uri = URI(callback)
        // Fragment entries are added last, so a key in both query and fragment takes the
        // fragment's value.
        val parameters = parseParameters(uri.rawQuery) + parseParameters(uri.rawFragment)
        val returnedState = parameters["state"] ?: throw CustomerOAuthError.InvalidCallback
        // Compares the UTF-8 bytes in constant time.
        if (!MessageDigest.isEqual(
                returnedState.toByteArray(Charsets.UTF_8),
                state.toByteArray(Charsets.UTF_8)
            )
        ) {
            throw CustomerOAuthError.InvalidCallback
        }
        val code = parameters["code"]?.takeIf(String::isNotBlank)
            ?: throw CustomerOAuthError.InvalidCallback

        completed = true
        return code
    }

    private fun parseParameters(rawParameters: String?): Map<String, String> =
        (rawParameters ?: "")
            .split("&")
            .mapNotNull { item ->
                val pair = item.split("=", limit = 2)
                // Items without "=", such as "flag", are dropped, and "a=b=c" becomes a to "b=c".
                if (pair.size == 2) {
                    URLDecoder.decode(pair[0], "UTF-8") to URLDecoder.decode(pair[1], "UTF-8")
                } else {
                    null
                }
            }
            .toMap()
}
