/*
 * Handles a pickup push by refreshing the customer session, loading the stored receipt the push
 * points at, updating it from tracking when it can, and then opening the receipt screen. The
 * refreshed receipt is saved and published to receiptState only inside
 * customerSession.withCurrent, using a snapshot taken before the tracking call. loadReceipt and
 * navigation run only after that step. onPushHandled is called on every path except a null target.
 */
package co.velverel.app.ui

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import co.velverel.app.identity.CustomerSession
import co.velverel.app.notifications.PickupPushController
import co.velverel.app.notifications.PickupPushTarget
import co.velverel.app.pickup.OwnedPickupReceipt
import co.velverel.app.pickup.PickupReceipt
import co.velverel.app.pickup.PickupReceiptStore
import co.velverel.app.pickup.PickupRecoveryReceiptStore
import co.velverel.app.pickup.PickupTrackingClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun recoverPickupPush(
    pushTarget: PickupPushTarget?,
    customerSession: CustomerSession,
    navController: NavHostController,
    onPushHandled: () -> Unit,
    push: PickupPushController?,
    pickupTrackingClient: PickupTrackingClient?,
    pickupReceiptStore: PickupReceiptStore,
    receiptState: MutableState<PickupReceipt?>,
    receiptErrorState: MutableState<Boolean>,
    ownedReceiptState: MutableState<OwnedPickupReceipt?>,
    recoveryReceiptStore: PickupRecoveryReceiptStore
) {
    // A null target returns without calling onPushHandled, so nothing is marked handled.
    val target = pushTarget ?: return
    customerSession.refreshIfNeeded()
    val storedReceipt = withContext(Dispatchers.IO) {
        storedReceipt(push, target)
    }
    // With no stored receipt for the target, the push is marked handled and the current screen
    // stays.
    if (storedReceipt == null) {
        onPushHandled()
        return
    }
    val sessionSnapshot = withContext(Dispatchers.IO) {
        captureSession(customerSession)
    }
    // Exceptions from the tracking refresh are captured here. With no token or no client, the
    // stored receipt passes through unchanged.
    val refreshResult = runCatching {
        val storedToken = storedReceipt.trackingToken
        if (storedToken == null || pickupTrackingClient == null) {
            storedReceipt
        } else {
            val trackingRecord = pickupTrackingClient.refresh(storedReceipt)
            storedReceipt.applying(trackingRecord)
        }
    }
    // A null snapshot or a false result from withCurrent ends handling before loadReceipt and
    // navigation. Inside the block, a failed refresh saves nothing and sets receiptErrorState to
    // true.
    if (sessionSnapshot == null || !customerSession.withCurrent(sessionSnapshot) {
            val refreshedReceipt = refreshResult.getOrNull()
            if (refreshedReceipt != null) {
                pickupReceiptStore.save(refreshedReceipt)
                receiptState.value = refreshedReceipt
            }
            receiptErrorState.value = refreshResult.isFailure
        }) {
        onPushHandled()
        return
    }
    loadReceipt(
        customerSession = customerSession,
        receipt = receiptState,
        ownedReceipt = ownedReceiptState,
        recoveryReceiptStore = recoveryReceiptStore,
        pickupReceiptStore = pickupReceiptStore,
        receiptError = receiptErrorState
    )
    // popUpTo("home") keeps home beneath the receipt on the back stack, and launchSingleTop
    // prevents a second copy if the receipt screen is already on top.
    navController.navigate("pickupReceipt") {
        launchSingleTop = true
        popUpTo("home")
    }
    onPushHandled()
}
