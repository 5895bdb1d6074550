/*
 * Immutable cart screen state whose item count, subtotal and pickup readiness are recomputed from
 * the cart and per-variant line states on each read.
 */
package co.velverel.app.cart

/**
 * Defaults describe a cart still hydrating, with nothing loaded and persistence marked saved.
 */
data class CartState(
    val status: CartStatus = CartStatus.HYDRATING,
    val cart: CartDocument? = null,
    val lineStates: Map<String, CartLineState> = emptyMap(),
    val persistenceStatus: CartPersistenceStatus = CartPersistenceStatus.SAVED,
    val persistenceError: String? = null,
    val addError: String? = null
) {
    /**
     * Sums quantities, so lines of 2 and 3 give 5; a null cart gives 0.
     */
    val itemCount: Int get() = cart?.lines?.sumOf(CartLine::quantity) ?: 0

    // Only lines whose state is known and valid count toward the subtotal.
    val subtotalCop: Long
        get() = cart?.lines?.sumOf { line ->
            line.quantity * (lineStates[line.variantID]?.let { state -> if (state.valid) line.snapshot.priceCop else 0L } ?: 0L)
        } ?: 0L

    // Ready only when the cart is non-empty and every line is valid and needs no prescription.
    val readyForPickup: Boolean get() = status == CartStatus.READY && cart?.lines?.takeIf(List<CartLine>::isNotEmpty)?.all { line ->
        !line.snapshot.requiresPrescription && lineStates[line.variantID]?.valid == true
    } == true
}
