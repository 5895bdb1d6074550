/*
 * Calls onRecovered when the device regains validated internet access. start seeds a
 * ConnectivityRecoveryGate from the current network state, then registers a callback for
 * internet-capable networks. Each callback event becomes an online flag that the gate checks for
 * an offline-to-online change.
 */
package co.velverel.app.cart

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

internal class NetworkRecoveryMonitor(
    context: Context,
    private val onRecovered: () -> Unit
) {
    private val manager = context.getSystemService(ConnectivityManager::class.java)
    /**
     * Stays null until start, so receive ignores any reading before then.
     */
    private var gate: ConnectivityRecoveryGate? = null

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // A newly available network counts only once the active network is validated.
            receive(isOnline())
        }

        override fun onLost(network: Network) {
            // Losing one network re-reads the active network, which may still be online.
            receive(isOnline())
        }

        override fun onCapabilitiesChanged(
            network: Network,
            capabilities: NetworkCapabilities
        ) {
            receive(capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
        }
    }

    fun start() {
        // Seeding with the current state means calling start while already online fires nothing.
        gate = ConnectivityRecoveryGate(initiallyOnline = isOnline(), onRecovered = onRecovered)
        manager.registerNetworkCallback(
            NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build(),
            callback
        )
    }

    fun stop() {
        manager.unregisterNetworkCallback(callback)
    }

    private fun receive(isOnline: Boolean) {
        gate?.receive(isOnline)
    }

    // Online means the active network has validated internet access.
    private fun isOnline(): Boolean {
        val network = manager.activeNetwork ?: return false
        val capabilities = manager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
}
