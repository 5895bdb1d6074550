/*
 * Checks and records whether an access token has authorized a given privacy policy version.
 */
package co.velverel.app.identity

interface CustomerAccountPrivacy {
    suspend fun hasAuthorization(version: String, accessToken: String): Boolean
    @Throws(CustomerPrivacyAuthorizationError.Unavailable::class) suspend fun recordAuthorization(version: String, accessToken: String)
}
