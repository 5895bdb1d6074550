/*
 * Suspending wrapper that asks the cart store to retry validation.
 */
package co.velverel.app.cart.ui

import co.velverel.app.cart.CartStore

private suspend fun retryValidation(cart: CartStore) {
    cart.retryValidation()
}
