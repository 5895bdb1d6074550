/*
 * Snapshot of the update check; the defaults describe the state before any check.
 */
package co.velverel.app.updates

data class AppUpdateState(
    val release: AppRelease? = null,
    val checking: Boolean = false,
    val checked: Boolean = false,
    val failed: Boolean = false,
    val bannerVisible: Boolean = false,
)
