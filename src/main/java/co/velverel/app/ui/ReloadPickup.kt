/*
 * Refreshes the session if needed, then reloads pickup receipts into the given Compose state and
 * error flag. Unlike refreshPickup, it skips push foregrounding and never waits for the deadline
 * or clears receipts.
 */
package co.velverel.app.ui

import androidx.compose.runtime.MutableState

import co.velverel.app.identity.CustomerSession
import co.velverel.app.pickup.OwnedPickupReceipt
import co.velverel.app.pickup.PickupReceipt
import co.velverel.app.pickup.PickupReceiptStore
import co.velverel.app.pickup.PickupRecoveryReceiptStore

internal suspend fun reloadPickup(
    session: CustomerSession,
    receipt: MutableState<PickupReceipt?>,
    ownedReceipt: MutableState<OwnedPickupReceipt?>,
    recoveryReceiptStore: PickupRecoveryReceiptStore,
    pickupReceiptStore: PickupReceiptStore,
    receiptError: MutableState<Boolean>,
) {
    session.refreshIfNeeded()
    loadReceipt(session, receipt, ownedReceipt, recoveryReceiptStore, pickupReceiptStore, receiptError)
}
