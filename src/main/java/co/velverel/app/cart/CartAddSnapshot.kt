/*
 * What the catalog hands the cart on an add: the variant and its product details and price, stored
 * as the line's snapshot stamped with the add time.
 */
package co.velverel.app.cart

data class CartAddSnapshot(
    val variantID: String,
    val productName: String,
    val presentation: String,
    val priceCop: Long,
    val imageUrl: String?,
    val requiresPrescription: Boolean,
) {
    fun stored(now: Long) = CartSnapshot(productName, presentation, priceCop, imageUrl, requiresPrescription, now)
}
