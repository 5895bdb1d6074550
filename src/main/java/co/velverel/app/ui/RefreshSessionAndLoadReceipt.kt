/*
 * Suspends through a session refresh and then a receipt load, handing the caller's Compose state
 * holders to loadReceipt unchanged, so whatever loadReceipt writes lands in state the caller
 * already observes.
 */
package co.velverel.app.ui

import androidx.compose.runtime.MutableState
import co.velverel.app.identity.CustomerSession
import co.velverel.app.pickup.OwnedPickupReceipt
import co.velverel.app.pickup.PickupReceipt
import co.velverel.app.pickup.PickupReceiptStore
import co.velverel.app.pickup.PickupRecoveryReceiptStore

internal suspend fun refreshSessionAndLoadReceipt(
    customerSession: CustomerSession,
    receipt: MutableState<PickupReceipt?>,
    ownedReceipt: MutableState<OwnedPickupReceipt?>,
    recoveryReceiptStore: PickupRecoveryReceiptStore?,
    pickupReceiptStore: PickupReceiptStore,
    receiptError: MutableState<Boolean>
) {
    // Refresh the session first, then load the receipt.
    customerSession.refreshIfNeeded()
    // Runs only after refreshIfNeeded returns normally; if that call throws, the load is skipped.
    loadReceipt(
        customerSession = customerSession,
        receipt = receipt,
        ownedReceipt = ownedReceipt,
        recoveryReceiptStore = recoveryReceiptStore,
        pickupReceiptStore = pickupReceiptStore,
        receiptError = receiptError
    )
}
