/*
 * Loads the receipt into the caller's state holders and then navigates to the "pickupReceipt"
 * route, so the destination opens only after loading has finished.
 */
package co.velverel.app.ui

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import co.velverel.app.identity.CustomerSession
import co.velverel.app.pickup.OwnedPickupReceipt
import co.velverel.app.pickup.PickupReceipt
import co.velverel.app.pickup.PickupReceiptStore
import co.velverel.app.pickup.PickupRecoveryReceiptStore

internal suspend fun loadReceiptAndNavigate(
    navController: NavHostController,
    customerSession: CustomerSession,
    receipt: MutableState<PickupReceipt?>,
    ownedReceipt: MutableState<OwnedPickupReceipt?>,
    recoveryReceiptStore: PickupRecoveryReceiptStore,
    pickupReceiptStore: PickupReceiptStore,
    receiptError: MutableState<Boolean>
) {
    loadReceipt(
        customerSession = customerSession,
        receipt = receipt,
        ownedReceipt = ownedReceipt,
        recoveryReceiptStore = recoveryReceiptStore,
        pickupReceiptStore = pickupReceiptStore,
        receiptError = receiptError
    )
    // Reached only after loadReceipt returns normally; an exception there means no navigation
    // happens.
    navController.navigate("pickupReceipt")
}
