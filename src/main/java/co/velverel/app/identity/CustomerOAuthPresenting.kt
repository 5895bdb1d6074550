/*
 * A suspending call that takes an authorization URL and callback scheme and returns a string.
 */
package co.velverel.app.identity

interface CustomerOAuthPresenting {
    suspend fun authenticate(
        url: String,
        callbackScheme: String,
    ): String
}
