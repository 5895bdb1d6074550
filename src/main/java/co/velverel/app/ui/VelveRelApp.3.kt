/*
 * Keeps the pickup receipt UI in step with the customer's session and lets the user switch tabs.
 * When the screen resumes, or a recovery finishes, loadReceipt gets the session and the staged
 * recovery receipt on Dispatchers.IO. applyReceiptResult then writes the result into the shared
 * Compose states for the receipt, the owned receipt and the failure flag. After a finished
 * recovery, the app opens the receipt screen only once that write is done. selectTab records the
 * chosen tab before it navigates, so restoreState can compare the new tab with the old one.
 */
package co.velverel.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.navigation.NavHostController
import co.velverel.app.identity.CustomerSession
import co.velverel.app.pickup.OwnedPickupReceipt
import co.velverel.app.pickup.PickupOrderConfirmation
import co.velverel.app.pickup.PickupReceipt
import co.velverel.app.pickup.PickupReceiptStore
import co.velverel.app.pickup.PickupRecoveryReceiptStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private inline fun readConfirmation(state: MutableState<PickupOrderConfirmation?>): PickupOrderConfirmation? =
    state.value

private inline fun readBooleanState(state: MutableState<Boolean>): Boolean =
    state.value

private inline fun writeBooleanState(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private inline fun readReceipt(state: MutableState<PickupReceipt?>): PickupReceipt? =
    state.value

private inline fun readOwnedReceipt(state: MutableState<OwnedPickupReceipt?>): OwnedPickupReceipt? =
    state.value

private inline fun readFailure(state: MutableState<Boolean>): Boolean =
    state.value

private inline fun writeFailure(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

/**
 * A capture that throws counts as no session: both receipt states are cleared and the recovery
 * store is never queried. Otherwise the result is applied inside
 * customerSession.withCurrent(session).
 */
private suspend fun loadReceipt(
    customerSession: CustomerSession,
    receipt: MutableState<PickupReceipt?>,
    ownedReceipt: MutableState<OwnedPickupReceipt?>,
    currentReceiptStore: PickupRecoveryReceiptStore?,
    receiptStore: PickupReceiptStore,
    receiptRecoveryFailed: MutableState<Boolean>,
) {
    val session = withContext(Dispatchers.IO) {
        runCatching { customerSession.capture() }.getOrNull()
    }
    if (session == null) {
        writeReceipt(receipt, null)
        writeOwnedReceipt(ownedReceipt, null)
        return
    }
    val staged = withContext(Dispatchers.IO) {
        // runCatching keeps an exception from current() as a failed Result. A null store gives a
        // successful null, which is handled like an empty lookup rather than a failure.
        runCatching { currentReceiptStore?.current() }
    }
    customerSession.withCurrent(session) {
        applyReceiptResult(staged, receiptStore, receiptRecoveryFailed, ownedReceipt, receipt)
    }
}

// The stored receipt is only used as a fallback when the recovery lookup itself succeeded.
private fun applyReceiptResult(
    staged: Result<OwnedPickupReceipt?>,
    receiptStore: PickupReceiptStore,
    receiptRecoveryFailed: MutableState<Boolean>,
    ownedReceipt: MutableState<OwnedPickupReceipt?>,
    receipt: MutableState<PickupReceipt?>,
) {
    writeFailure(receiptRecoveryFailed, staged.isFailure)
    // On failure the owned receipt is cleared. On success it holds whatever current() returned,
    // which may be null.
    writeOwnedReceipt(ownedReceipt, staged.getOrNull().takeUnless { staged.isFailure })
    val remembered = readOwnedReceipt(ownedReceipt)
    // Worked cases: an owned receipt present shows its receipt; success with no owned receipt
    // shows receiptStore.current(); a failure shows nothing.
    writeReceipt(
        receipt,
        remembered?.receipt ?: if (staged.isSuccess) receiptStore.current() else null,
    )
}

private fun CoroutineScope.completedRecovery(
    navController: NavHostController,
    customerSession: CustomerSession,
    receipt: MutableState<PickupReceipt?>,
    ownedReceipt: MutableState<OwnedPickupReceipt?>,
    currentReceiptStore: PickupRecoveryReceiptStore?,
    receiptStore: PickupReceiptStore,
    receiptRecoveryFailed: MutableState<Boolean>,
) {
    launch {
        loadReceipt(
            customerSession,
            receipt,
            ownedReceipt,
            currentReceiptStore,
            receiptStore,
            receiptRecoveryFailed,
        )
        // Navigation waits for loadReceipt, so the receipt screen opens with its states already
        // written. Popping pickup inclusively removes the pickup flow from the back stack.
        navController.navigate("pickupReceipt") {
            popUpTo("pickup") {
                inclusive = true
            }
            launchSingleTop = true
        }
    }
}

private fun DisposableEffectScope.observeLifecycle(
    lifecycleOwner: LifecycleOwner,
    scope: CoroutineScope,
    customerSession: CustomerSession,
    receipt: MutableState<PickupReceipt?>,
    ownedReceipt: MutableState<OwnedPickupReceipt?>,
    currentReceiptStore: PickupRecoveryReceiptStore?,
    receiptStore: PickupReceiptStore,
    receiptRecoveryFailed: MutableState<Boolean>,
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            // Each resume launches its own load in scope without cancelling an earlier one.
            scope.launch {
                loadReceipt(
                    customerSession,
                    receipt,
                    ownedReceipt,
                    currentReceiptStore,
                    receiptStore,
                    receiptRecoveryFailed,
                )
            }
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    // Removing the observer on dispose stops later resumes from starting loads after the effect
    // leaves composition.
    return onDispose {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}

private inline fun readTab(state: MutableState<String>): String =
    state.value

// The receipt tab is shown through the orders route.
private fun NavHostController.selectTab(
    selected: MutableState<String>,
    route: String,
) {
    // This must be read before writeTab replaces the stored route.
    val alreadySelected = readTab(selected) == route
    writeTab(selected, route)
    navigate(route.takeUnless { it == "pickupReceipt" } ?: "orders") {
        popUpTo("home") { saveState = true }
        launchSingleTop = true
        // For example, moving from home to orders restores the saved orders stack. Tapping orders
        // again while it is selected does not restore it, and home never restores. Choosing
        // pickupReceipt opens the orders route while selected still holds pickupReceipt.
        restoreState = route != "home" && !alreadySelected
    }
}
