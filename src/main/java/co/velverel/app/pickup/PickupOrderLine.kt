/*
 * Holds one variant and quantity, with an expected price that defaults to null.
 */
package co.velverel.app.pickup

data class PickupOrderLine(
    val variantID: String,
    val quantity: Int,
    val expectedPriceCop: Long? = null,
)
