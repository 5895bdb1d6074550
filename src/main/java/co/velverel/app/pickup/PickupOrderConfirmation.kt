/*
 * Values of a confirmed pickup order, where the data class supplies equality, copy and toString.
 */
package co.velverel.app.pickup

data class PickupOrderConfirmation(
    val replayed: Boolean,
    val publicID: String,
    val location: PickupLocation,
    val expiresAt: String,
    val itemCount: Int,
    val totalCop: Long,
    val pickupCode: String,
)
