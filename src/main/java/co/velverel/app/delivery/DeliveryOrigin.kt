/*
 * Pairs an origin's name and DeliveryPoint with a covered flag.
 */
package co.velverel.app.delivery

data class DeliveryOrigin(val name: String, val point: DeliveryPoint, val covered: Boolean)
