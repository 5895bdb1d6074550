/*
 * Persists a recovered pickup summary together with the attempt that produced it.
 */
package co.velverel.app.pickup

interface PickupRecoveryReceiptPort {
    fun saveDurably(
        attempt: PendingPickupAttempt,
        summary: PickupRecoverySummary
    )
}
