/*
 * Holds decoded pickup order fields with a nullable pickupCode. toString prints a redacted
 * placeholder instead of the values.
 */
package co.velverel.app.pickup

class PickupRecoverySummary(
    val publicID: String,
    val status: PickupOrderStatus,
    val location: PickupLocation,
    val expiresAt: String,
    val itemCount: Long,
    val totalCop: Long,
    val pickupCode: String?
) {
    override fun toString(): String = "PickupRecoverySummary(redacted)"
}
