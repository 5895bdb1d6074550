/*
 * Captures a session snapshot, and takes a snapshot with an action, returning a Boolean.
 */
package co.velverel.app.pickup

interface PickupRecoverySessionPort {
    fun capture(): PickupRecoverySession
    fun withCurrent(
        snapshot: PickupRecoverySession,
        action: () -> Unit
    ): Boolean
}
