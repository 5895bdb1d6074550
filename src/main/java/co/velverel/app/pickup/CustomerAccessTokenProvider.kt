/*
 * Declares one suspending call that returns the customer access token as a string, or null.
 */
package co.velverel.app.pickup

interface CustomerAccessTokenProvider {
    suspend fun accessToken(): String?
}
