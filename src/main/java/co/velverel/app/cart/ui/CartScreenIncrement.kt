/*
 * Calls the store's increment with the line's variant ID, from a coroutine.
 */
package co.velverel.app.cart.ui

import co.velverel.app.cart.CartLine
import co.velverel.app.cart.CartStore

private suspend fun increment(cart: CartStore, line: CartLine) {
    cart.increment(line.variantID)
}
