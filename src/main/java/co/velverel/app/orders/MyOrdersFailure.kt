/*
 * Exception for order-history failures; needsSignIn defaults to false.
 */
package co.velverel.app.orders

class MyOrdersFailure(val needsSignIn: Boolean = false) : Exception()
