/*
 * Builds the customer identity destination by handing session, clients and controllers to
 * CustomerIdentityScreen and turning its callbacks into navigation: back pops the stack, while
 * orders, cart and addresses push their routes. The sign-out callback runs in a set order: it
 * suspends push, clears the receipt store, then nulls the shared receipt state. The remaining
 * private helpers only read a State or write a MutableState, so each screen-state access goes
 * through one named call.
 */
package co.velverel.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import co.velverel.app.cart.CartState
import co.velverel.app.delivery.DeliveryClient
import co.velverel.app.identity.CustomerOAuthCoordinator
import co.velverel.app.identity.CustomerPickupHistoryClient
import co.velverel.app.identity.CustomerPrivacyAuthorizationClient
import co.velverel.app.identity.CustomerPrivacyRequestClient
import co.velverel.app.identity.CustomerSession
import co.velverel.app.notifications.PickupPushController
import co.velverel.app.pickup.OwnedPickupReceipt
import co.velverel.app.pickup.PickupOrderConfirmation
import co.velverel.app.pickup.PickupReceipt
import co.velverel.app.pickup.PickupReceiptStore
import co.velverel.app.updates.AppUpdateController

// Customer identity destination and small helpers that read and write screen state.
@Composable
private fun AnimatedContentScope.CustomerIdentityDestination(
    navController: NavHostController,
    session: CustomerSession,
    isSignedIn: Boolean,
    coordinator: CustomerOAuthCoordinator,
    historyClient: CustomerPickupHistoryClient,
    privacyAuthorizationClient: CustomerPrivacyAuthorizationClient,
    privacyRequestClient: CustomerPrivacyRequestClient,
    pickupReceipt: MutableState<PickupReceipt?>,
    pushController: PickupPushController?,
    receiptStore: PickupReceiptStore,
    updateController: AppUpdateController,
    deliveryClient: DeliveryClient?,
    cartState: State<CartState>,
    entry: NavBackStackEntry,
) = CustomerIdentityScreen(
    onBack = { navController.popBackStack() },
    session = session,
    isSignedIn = isSignedIn,
    coordinator = coordinator,
    historyClient = historyClient,
    privacyAuthorizationClient = privacyAuthorizationClient,
    privacyRequestClient = privacyRequestClient,
    pickupReceipt = currentReceipt(pickupReceipt),
    // The addresses entry only exists when delivery is available.
    onOpenAddresses = if (deliveryClient != null) {
        { navController.navigate("addresses") }
    } else {
        // With no delivery client, null is passed instead of a lambda, so the screen gets no
        // addresses action at all.
        null
    },
    onOpenOrders = { navController.navigate("orders") },
    onSignedOut = {
        pushController?.suspendForSignOut()
        receiptStore.clear()
        setReceipt(pickupReceipt, null)
    },
    showCartButton = true,
    cartItemCount = cartStateValue(cartState).itemCount,
    onOpenCart = { navController.navigate("cart") },
    pushController = pushController,
    updateController = updateController,
)

/**
 * Reading value during composition, as the destination does for itemCount, makes that composition
 * recompose when the cart state changes.
 */
private fun cartStateValue(state: State<CartState>): CartState = state.value

/**
 * Returns null whenever the state holds no back stack entry, so callers must handle that case.
 */
private fun backStackEntryValue(state: State<NavBackStackEntry?>): NavBackStackEntry? = state.value

/**
 * Returns the current Long unchanged; it is read the same way as durationValue.
 */
private fun millisValue(state: State<Long>): Long = state.value

private fun durationValue(state: State<Long>): Long = state.value

/**
 * Replaces the receipt held in state shared with other code; sign-out passes null here so every
 * reader sees the receipt cleared.
 */
private fun setReceipt(state: MutableState<PickupReceipt?>, receipt: PickupReceipt?) {
    state.value = receipt
}

/**
 * Same write pattern for the order confirmation, where null clears it.
 */
private fun setOrderConfirmation(
    state: MutableState<PickupOrderConfirmation?>,
    confirmation: PickupOrderConfirmation?,
) {
    state.value = confirmation
}

/**
 * Null clears the owned receipt.
 */
private fun setOwnedReceipt(state: MutableState<OwnedPickupReceipt?>, receipt: OwnedPickupReceipt?) {
    state.value = receipt
}

/**
 * Null clears the message.
 */
private fun setMessage(state: MutableState<String?>, message: String?) {
    state.value = message
}
