/*
 * Exception whose failure code is also its message; deliveryError reads the code.
 */
package co.velverel.app.delivery

class DeliveryFailure(val code: String) : Exception(code)
