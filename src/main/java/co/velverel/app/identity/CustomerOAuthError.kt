package co.velverel.app.identity

/** Errors in a customer OAuth sign-in flow. */
sealed class CustomerOAuthError : Exception() {
    /** The sign-in did not complete before the flow expired. */
    data object Expired : CustomerOAuthError()

    /** The callback URL did not contain an authorization code. */
    data object InvalidCallback : CustomerOAuthError()

    /** The flow was already completed. */
    data object AlreadyCompleted : CustomerOAuthError()

    /** User cancelled the provider sheet. */
    data object Cancelled : CustomerOAuthError()
}
