/*
 * Calls the store's decrement with the line's variant ID, from a coroutine.
 */
package co.velverel.app.cart.ui

import co.velverel.app.cart.CartLine
import co.velverel.app.cart.CartStore

private suspend fun decrement(cart: CartStore, line: CartLine) {
    cart.decrement(line.variantID)
}
