/*
 * Holds a validated pickup status with timestamps kept as received strings.
 */
package co.velverel.app.pickup

data class PickupTrackingRecord(val status: PickupOrderStatus, val expiresAt: String, val updatedAt: String)
