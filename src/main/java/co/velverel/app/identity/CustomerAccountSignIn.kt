/*
 * Signs a customer in behind a privacy consent gate. signIn authenticates, then saves the session
 * if the policy version is already authorized. Otherwise it holds the session pending until accept
 * records consent. Each step checks the candidate again against the attempt counter and the
 * session generation. So cancel or a concurrent session change throws the candidate away.
 */
package co.velverel.app.identity

class CustomerAccountSignIn(
    private val session: CustomerSession,
    private val privacy: CustomerAccountPrivacy,
    private val authenticate: suspend () -> CustomerSessionPayload,
    private val now: () -> Long = System::currentTimeMillis,
) {
    /**
     * Bumped by cancel, including the call at the start of signIn, so any earlier candidate no
     * longer matches.
     */
    private var attempt = 0L
    private var pending: Pending? = null

    val needsConsent get() = pending != null

    suspend fun signIn(policy: String): Boolean {
        cancel()
        val snapshotAttempt = attempt
        val snapshotGeneration = session.generation.value
        val candidate = Pending(authenticate(), policy, snapshotGeneration, snapshotAttempt)
        validate(candidate)
        val alreadyAuthorized = privacy.hasAuthorization(policy, candidate.payload.accessToken)
        // Checked again after the suspending call, because the attempt, generation or expiry may
        // have changed meanwhile.
        validate(candidate)
        // Returns false when consent is still needed, and the caller then calls accept or cancel.
        if (alreadyAuthorized) commit(candidate) else pending = candidate
        return alreadyAuthorized
    }

    suspend fun accept() {
        val candidate = pending ?: throw CustomerPrivacyAuthorizationError.SessionRequired
        validate(candidate)
        privacy.recordAuthorization(candidate.policy, candidate.payload.accessToken)
        validate(candidate)
        commit(candidate)
        pending = null
    }

    fun cancel() {
        attempt += 1
        pending = null
    }

    private fun validate(candidate: Pending) {
        val valid =
            candidate.attempt == attempt &&
            candidate.generation == session.generation.value &&
            candidate.payload.expiresAt > now() &&
            candidate.payload.accessToken.isNotBlank() &&
            candidate.payload.userID.matches(Regex("[0-9a-f]{8}-[0-9a-f]{4}-[1-8][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}"))
        if (!valid) {
            pending = null
            throw CustomerPrivacyAuthorizationError.SessionRequired
        }
    }

    private fun commit(candidate: Pending) {
        if (!session.saveIfGeneration(candidate.payload, candidate.generation)) throw CustomerPrivacyAuthorizationError.SessionRequired
    }

    private data class Pending(
        val payload: CustomerSessionPayload,
        val policy: String,
        val generation: Long,
        val attempt: Long,
    )
}
