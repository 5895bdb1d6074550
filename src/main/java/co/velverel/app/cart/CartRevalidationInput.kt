/*
 * Pairs a variant ID with a quantity as input to revalidation.
 */
package co.velverel.app.cart

data class CartRevalidationInput(
    val variantID: String,
    val quantity: Int,
)
