/*
 * Captures a session snapshot, or null, and takes a snapshot with an action, returning a Boolean.
 */
package co.velverel.app.pickup

internal interface PickupRecoverySessionPort {
    fun capture(): PickupRecoverySession?
    fun withCurrent(
        snapshot: PickupRecoverySession,
        action: () -> Unit
    ): Boolean
}
