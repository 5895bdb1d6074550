/*
 * Calls the store's remove with the line's variant ID, from a coroutine.
 */
package co.velverel.app.cart.ui

import co.velverel.app.cart.CartLine
import co.velverel.app.cart.CartStore

private suspend fun remove(cart: CartStore, line: CartLine) {
    cart.remove(line.variantID)
}
