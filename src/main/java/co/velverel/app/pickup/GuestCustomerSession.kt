/*
 * Customer access token provider whose accessToken always returns null.
 */
package co.velverel.app.pickup

object GuestCustomerSession : CustomerAccessTokenProvider {
    override suspend fun accessToken(): String? = null
}
