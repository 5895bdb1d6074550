/*
 * Holds whether a cart line is valid and, if not, which issue.
 */
package co.velverel.app.cart

data class CartLineState(
    val valid: Boolean,
    val issue: CartLineIssue?,
) {
    companion object {
        val PENDING = CartLineState(false, CartLineIssue.PENDING_VALIDATION)
    }
}
