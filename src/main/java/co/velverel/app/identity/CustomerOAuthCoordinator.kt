/*
 * Runs one customer OAuth sign-in: it builds a flow with random state and verifier, records it as
 * pending, and waits for the presenter's callback URL. It then checks that URL through the flow
 * and exchanges the code, and only signIn saves the resulting payload.
 */
package co.velverel.app.identity

import kotlinx.coroutines.withTimeoutOrNull

/**
 * Coordinates a customer OAuth sign-in from the provider sheet through session save.
 *
 * Invariants:
 * - callback contents are parsed in memory and only the authorization code is kept;
 * - once saved, the pending flow is cleared on success, error, and cancellation;
 * - tokens replace the current session only after the code exchange succeeds.
 */
class CustomerOAuthCoordinator(
    private val client: CustomerOAuthClient,
    private val session: CustomerSession,
    private val presenter: CustomerOAuthPresenting,
    private val pendingStore: CustomerOAuthPendingStore,
    private val callbackUrl: String,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val makeRandomString: () -> String = { CustomerPKCE.makeVerifier() },
    private val browserTimeoutMillis: Long = 5 * 60 * 1000
) {
    /** Runs the provider sheet and stores the returned customer tokens. */
    suspend fun signIn(provider: CustomerOAuthProvider) {
        // The session is written only if prepareSignIn returns, so any thrown error leaves the
        // current session untouched.
        session.save(prepareSignIn(provider))
    }

    /** Runs provider authentication without persisting tokens. */
    suspend fun prepareSignIn(provider: CustomerOAuthProvider): CustomerSessionPayload {
        // The flow expires five minutes after it starts.
        val flow = CustomerOAuthFlow(
            makeRandomString(),
            makeRandomString(),
            now() + 5 * 60 * 1000
        )

        // The URL is built before the flow is stored, so a failure here leaves nothing pending.
        val authorizationUrl =
            client.authorizationUrl(provider, callbackUrl, flow)
        pendingStore.save(flow)

        try {
            // If the presenter has not returned after browserTimeoutMillis (300000 ms by default),
            // the block yields null and the sign-in fails as Expired.
            val returnedUrl = withTimeoutOrNull(browserTimeoutMillis) {
                presenter.authenticate(
                    authorizationUrl,
                    callbackUrl.substringBefore(":")
                )
            }
                ?: throw CustomerOAuthError.Expired

            val code = flow.complete(returnedUrl, now())
            pendingStore.clear()
            return client.exchange(code, flow, now())
        } finally {
            // Also clears after a timeout, a rejected callback, a failed exchange or coroutine
            // cancellation.
            pendingStore.clear()
        }
    }
}
