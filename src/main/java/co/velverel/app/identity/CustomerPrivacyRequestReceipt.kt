/*
 * Holds the privacy reply's four fields, kept as the raw strings the server sent.
 */
package co.velverel.app.identity

internal data class CustomerPrivacyRequestReceipt(
    val publicId: String,
    val requestType: String,
    val status: String,
    val receivedAt: String,
)
