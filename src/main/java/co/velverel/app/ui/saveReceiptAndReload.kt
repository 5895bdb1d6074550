/*
 * Writes an edited receipt through the recovery store on the IO dispatcher. Only when that write
 * reports success does it reload, so the shown receipt reflects the stored copy; otherwise it
 * raises the shared error flag and leaves the displayed receipt as it was.
 */
package co.velverel.app.ui

import androidx.compose.runtime.MutableState
import co.velverel.app.identity.CustomerSession
import co.velverel.app.pickup.OwnedPickupReceipt
import co.velverel.app.pickup.PickupReceipt
import co.velverel.app.pickup.PickupReceiptStore
import co.velverel.app.pickup.PickupRecoveryReceiptStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveReceiptAndReload(
    recoveryReceiptStore: PickupRecoveryReceiptStore,
    displayedOwner: OwnedPickupReceipt,
    updated: PickupReceipt,
    customerSession: CustomerSession,
    receiptError: MutableState<Boolean>,
    receipt: MutableState<PickupReceipt?>,
    ownedReceipt: MutableState<OwnedPickupReceipt?>,
    pickupReceiptStore: PickupReceiptStore
) {
    // A failing update counts as not saved.
    val saved = withContext(Dispatchers.IO) {
        // The store call runs on Dispatchers.IO, and the result is back on the caller's context
        // before any state is written.
        runCatching { recoveryReceiptStore.update(displayedOwner, updated) }.getOrDefault(false)
    }
    if (!saved) {
        // This function sets the flag to true but never back to false.
        receiptError.value = true
    } else {
        loadReceipt(
            customerSession = customerSession,
            receipt = receipt,
            ownedReceipt = ownedReceipt,
            recoveryReceiptStore = recoveryReceiptStore,
            pickupReceiptStore = pickupReceiptStore,
            receiptError = receiptError
        )
    }
}
