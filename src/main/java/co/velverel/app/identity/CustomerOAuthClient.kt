/*
 * Builds OAuth authorization URLs for a provider and flow, and exchanges a returned code for a
 * session payload.
 */
package co.velverel.app.identity

import java.security.NoSuchAlgorithmException

interface CustomerOAuthClient {
    @Throws(NoSuchAlgorithmException::class)
    fun authorizationUrl(provider: CustomerOAuthProvider, redirectUrl: String, flow: CustomerOAuthFlow): String
    suspend fun exchange(code: String, flow: CustomerOAuthFlow, now: Long = System.currentTimeMillis()): CustomerSessionPayload
}
