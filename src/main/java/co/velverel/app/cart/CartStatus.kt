/*
 * Cart loading phases; readyForPickup in CartState requires READY.
 */
package co.velverel.app.cart

enum class CartStatus { HYDRATING, READY, UNSUPPORTED }
