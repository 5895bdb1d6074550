/*
 * Decides whether pickup recovery runs: in debug or staging builds, or in production once opted
 * in, and only with a configured API base URL.
 */
package co.velverel.app.pickup

object PickupRecoveryGate {
    fun permits(debugOrStagingBuild: Boolean, prodOptInEnabled: Boolean, apiBaseUrlText: String?): Boolean =
        (debugOrStagingBuild || prodOptInEnabled) && !apiBaseUrlText.isNullOrBlank()
}
