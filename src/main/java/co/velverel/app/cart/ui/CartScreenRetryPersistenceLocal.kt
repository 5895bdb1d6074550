/*
 * Private, file-local copy of the persistence-retry call to the cart store.
 */
package co.velverel.app.cart.ui

import co.velverel.app.cart.CartStore

private suspend fun retryPersistence(cart: CartStore) {
    cart.retryPersistence()
}
