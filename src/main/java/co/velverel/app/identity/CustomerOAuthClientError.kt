package co.velverel.app.identity

/** Errors reported by the customer OAuth client. */
sealed class CustomerOAuthClientError : Exception() {
    /** The response could not be read. */
    data object InvalidResponse : CustomerOAuthClientError()

    /** The refresh was rejected. */
    data object RefreshRejected : CustomerOAuthClientError()
}
