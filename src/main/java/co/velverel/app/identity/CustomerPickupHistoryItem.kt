/*
 * One decoded pickup-history row; timestamps stay raw strings, and the decoder ensures a non-blank
 * publicID and non-negative counts.
 */
package co.velverel.app.identity

import co.velverel.app.pickup.PickupLocation
import co.velverel.app.pickup.PickupOrderStatus

data class CustomerPickupHistoryItem(
    val publicID: String,
    val status: PickupOrderStatus,
    val location: PickupLocation,
    val expiresAt: String,
    val updatedAt: String,
    val itemCount: Int,
    val totalCop: Int,
)
