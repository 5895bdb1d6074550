/*
 * Suspending wrapper that asks the cart store to retry persistence.
 */
package co.velverel.app.cart.ui

import co.velverel.app.cart.CartStore

private suspend fun retryPersistence(cart: CartStore) {
    cart.retryPersistence()
}
