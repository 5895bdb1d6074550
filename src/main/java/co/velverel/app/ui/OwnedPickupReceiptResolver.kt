/*
 * Publishes an owned pickup receipt to the receipt states while the recovery store still holds that
 * attempt; otherwise the stored receipt shows. Loading is reported around the lookup.
 */
package co.velverel.app.ui

import androidx.compose.runtime.MutableState
import co.velverel.app.pickup.OwnedPickupReceipt
import co.velverel.app.pickup.PickupReceipt
import co.velverel.app.pickup.PickupReceiptStore
import co.velverel.app.pickup.PickupRecoveryReceiptStore

internal class OwnedPickupReceiptResolver(
    private val pickupStore: PickupReceiptStore,
    private val ownedReceiptStore: PickupRecoveryReceiptStore,
    private val attachedReceiptState: MutableState<PickupReceipt?>,
    private val ownedReceiptState: MutableState<OwnedPickupReceipt?>,
    block: OwnedPickupReceiptResolver.() -> Unit,
) {
    init { block() }

    fun resolve(owned: OwnedPickupReceipt, onLoadingChange: (Boolean) -> Unit) {
        onLoadingChange(true)
        val current = ownedReceiptStore.current()?.takeIf { it.attemptKey == owned.attemptKey }
        ownedReceiptState.value = current
        attachedReceiptState.value = current?.receipt ?: pickupStore.current()
        onLoadingChange(false)
    }
}
