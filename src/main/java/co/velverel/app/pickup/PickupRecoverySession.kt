/*
 * Holds a captured user, access token and generation, and toString hides them.
 */
package co.velverel.app.pickup

class PickupRecoverySession(
    val ownerUserID: String?,
    val accessToken: String?,
    val generation: Long
) {
    override fun toString(): String = "PickupRecoverySession(redacted)"
}
