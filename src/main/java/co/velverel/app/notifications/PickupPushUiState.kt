/*
 * Holds the toggle, in-flight flag and optional status text for the settings section.
 */
package co.velverel.app.notifications

data class PickupPushUiState(val enabled: Boolean = false, val busy: Boolean = false, val message: String? = null)
