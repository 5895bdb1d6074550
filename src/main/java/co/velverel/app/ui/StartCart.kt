/*
 * Suspends until the cart store's start call returns.
 */
package co.velverel.app.ui

import co.velverel.app.cart.CartStore

internal suspend fun startCart(cart: CartStore) {
    cart.start()
}
