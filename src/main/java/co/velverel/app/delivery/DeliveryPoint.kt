/*
 * A point on the map, in degrees; equal coordinates make equal points.
 */
package co.velverel.app.delivery

data class DeliveryPoint(val latitude: Double, val longitude: Double)
