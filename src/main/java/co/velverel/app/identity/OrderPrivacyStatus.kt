/*
 * Holds two flags, isAccount and saved, compared by value.
 */
package co.velverel.app.identity

data class OrderPrivacyStatus(
    val isAccount: Boolean,
    val saved: Boolean,
)
