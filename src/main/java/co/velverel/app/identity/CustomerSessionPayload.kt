/*
 * Holds a signed-in customer's tokens, expiry and user id, plus an optional display name.
 */
package co.velverel.app.identity

data class CustomerSessionPayload(
    val accessToken: String,
    val refreshToken: String,
    val expiresAt: Long,
    val userID: String,
    val displayName: String? = null,
)
