/*
 * Turns online and offline readings into one callback per reconnection; readings false, true, true
 * fire it once.
 */
package co.velverel.app.cart

internal class ConnectivityRecoveryGate(
    initiallyOnline: Boolean,
    private val onRecovered: () -> Unit
) {
    private var online = initiallyOnline

    // Fires the callback only on an offline-to-online transition.
    fun receive(isOnline: Boolean) {
        val recovered = !online && isOnline
        online = isOnline
        if (recovered) onRecovered()
    }
}
