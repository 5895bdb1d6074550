/*
 * Tracks whether the app was left during an active OAuth flow. It reports that once and resets on
 * finish.
 */
package co.velverel.app.identity

internal class CustomerOAuthBrowserReturn {
    private var active = false
    private var left = false

    fun begin() { active = true; left = false }
    fun leftApp() { if (active) left = true }
    fun finish() { active = false; left = false }
    fun returnedWithoutCallback(): Boolean = (active && left).also { if (it) finish() }
}
