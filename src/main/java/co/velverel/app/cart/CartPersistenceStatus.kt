/*
 * Three states, saved, saving or error, for the cart's persistence.
 */
package co.velverel.app.cart

enum class CartPersistenceStatus {
    SAVED,
    SAVING,
    ERROR,
}
