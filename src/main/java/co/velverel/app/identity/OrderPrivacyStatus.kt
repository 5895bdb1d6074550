/*
 * Holds two flags, isAccount and saved, compared by value.
 */
package co.velverel.app.identity

internal data class OrderPrivacyStatus(
    val isAccount: Boolean,
    val saved: Boolean,
)
