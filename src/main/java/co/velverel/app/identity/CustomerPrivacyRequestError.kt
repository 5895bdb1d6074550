/*
 * Failures a caller can tell apart: a session that is missing or rejected, and everything else.
 */
package co.velverel.app.identity

internal sealed class CustomerPrivacyRequestError : Exception() {
    data object SessionRequired : CustomerPrivacyRequestError()
    data object Unavailable : CustomerPrivacyRequestError()
}
