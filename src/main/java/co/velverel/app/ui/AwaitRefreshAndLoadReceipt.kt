/*
 * Awaits refreshIfNeeded on the session and then loadReceipt in the caller's coroutine, passing
 * every state holder straight through.
 */
package co.velverel.app.ui

import androidx.compose.runtime.MutableState
import co.velverel.app.identity.CustomerSession
import co.velverel.app.pickup.OwnedPickupReceipt
import co.velverel.app.pickup.PickupReceipt
import co.velverel.app.pickup.PickupReceiptStore
import co.velverel.app.pickup.PickupRecoveryReceiptStore

private suspend fun awaitRefreshAndLoadReceipt(
    customerSession: CustomerSession,
    receipt: MutableState<PickupReceipt?>,
    ownedReceipt: MutableState<OwnedPickupReceipt?>,
    recoveryReceiptStore: PickupRecoveryReceiptStore,
    pickupReceiptStore: PickupReceiptStore,
    receiptError: MutableState<Boolean>
) {
    // Must finish before loading starts; if it throws, loadReceipt is never reached and this
    // function writes no state.
    customerSession.refreshIfNeeded()
    // Named arguments keep each state holder matched to its parameter.
    loadReceipt(
        customerSession = customerSession,
        receipt = receipt,
        ownedReceipt = ownedReceipt,
        recoveryReceiptStore = recoveryReceiptStore,
        pickupReceiptStore = pickupReceiptStore,
        receiptError = receiptError,
    )
}
