/*
 * Wraps revalidation lines, which reconcile expects in the cart's own line order.
 */
package co.velverel.app.cart

data class CartRevalidationResponse(
    val lines: List<CartRevalidationLine>,
)
