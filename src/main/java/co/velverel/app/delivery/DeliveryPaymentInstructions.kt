/*
 * Holds the transfer recipient, payment key and optional QR path.
 */
package co.velverel.app.delivery

data class DeliveryPaymentInstructions(
    val recipient: String,
    val paymentKey: String,
    val qrPath: String?
)
