/*
 * Suspending calls that create or recover a pickup for an attempt under a session, each returning
 * a summary.
 */
package co.velverel.app.pickup

interface PickupRecoveryTransport {
    suspend fun create(
        attempt: PendingPickupAttempt,
        session: PickupRecoverySession
    ): PickupRecoverySummary

    suspend fun recover(
        attempt: PendingPickupAttempt,
        session: PickupRecoverySession
    ): PickupRecoverySummary
}
