/*
 * Suspendable pickup recovery operations, each yielding a PickupRecoveryOutcome, with an enabled
 * flag and a promotion rejection defaulting to null.
 */
package co.velverel.app.pickup

interface PickupRecoveryActions {
    val enabled: Boolean
    val promotionRejection: String? get() = null

    suspend fun inspect(): PickupRecoveryOutcome
    suspend fun create(request: PickupOrderRequest, fingerprint: String): PickupRecoveryOutcome
    suspend fun retryOriginal(): PickupRecoveryOutcome
    suspend fun recover(): PickupRecoveryOutcome
}
