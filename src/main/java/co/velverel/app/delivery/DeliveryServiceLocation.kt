/*
 * Holds a delivery service location's code, name, status and line values.
 */
package co.velverel.app.delivery

data class DeliveryServiceLocation(
    val code: String,
    val name: String,
    val status: String,
    val line: String,
)
