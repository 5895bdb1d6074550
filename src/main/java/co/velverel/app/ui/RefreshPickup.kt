/*
 * Refreshes the session, loads pickup receipts into Compose state, then brings push handling to
 * the foreground. It then waits for the session deadline and clears both receipt states if capture
 * fails; a null deadline ends the call early.
 */
package co.velverel.app.ui

import androidx.compose.runtime.MutableState

import co.velverel.app.identity.CustomerSession
import co.velverel.app.notifications.PickupPushController
import co.velverel.app.pickup.OwnedPickupReceipt
import co.velverel.app.pickup.PickupReceipt
import co.velverel.app.pickup.PickupReceiptStore
import co.velverel.app.pickup.PickupRecoveryReceiptStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun refreshPickup(
    session: CustomerSession,
    push: PickupPushController?,
    receipt: MutableState<PickupReceipt?>,
    ownedReceipt: MutableState<OwnedPickupReceipt?>,
    recoveryReceiptStore: PickupRecoveryReceiptStore,
    pickupReceiptStore: PickupReceiptStore,
    receiptError: MutableState<Boolean>,
) {
    session.refreshIfNeeded()
    loadReceipt(session, receipt, ownedReceipt, recoveryReceiptStore, pickupReceiptStore, receiptError)
    push?.foreground()
    // A deadline 3000 ms ahead waits 3000 ms; one already past waits only 1 ms.
    val deadline = withContext(Dispatchers.IO) { sessionDeadline(session) } ?: return
    // Wait until the session expires, then drop the receipts if it can no longer be captured.
    delay((deadline - System.currentTimeMillis()).coerceAtLeast(1L))
    session.refreshIfNeeded()
    // Any exception from capture counts as failure; a successful capture leaves both receipts as
    // they are.
    if (runCatching { session.capture() }.isFailure) {
        receipt.value = null
        ownedReceipt.value = null
    }
}
