/*
 * Wires the pickup-order flow into navigation routes. A confirmed order becomes a stored receipt
 * and shared state before the app navigates to the confirmation screen, which reads that state
 * back. The recovery route wraps the My Orders column in a recovery entry when recovery actions
 * exist. Its recover callback launches a task that takes an owned receipt from the session or the
 * recovery store and hands it to a resolver. All routes share MutableState holders passed in by
 * the caller, so writes made here are what the screens read on their next composition.
 */
package co.velverel.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import co.velverel.app.cart.CartState
import co.velverel.app.cart.CartStore
import co.velverel.app.catalog.model.CatalogRepository
import co.velverel.app.identity.CustomerSession
import co.velverel.app.notifications.PickupPushController
import co.velverel.app.orders.MyOrdersClient
import co.velverel.app.orders.MyOrdersScreen
import co.velverel.app.pickup.OwnedPickupReceipt
import co.velverel.app.pickup.PickupOrderConfirmation
import co.velverel.app.pickup.PickupReceipt
import co.velverel.app.pickup.PickupReceiptStore
import co.velverel.app.pickup.PickupRecoveryActions
import co.velverel.app.pickup.PickupRecoveryReceiptStore
import co.velverel.app.pickup.ui.PickupConfirmationScreen
import co.velverel.app.pickup.ui.PickupRecoveryEntry
import co.velverel.app.ui.design.BrandHeader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Builds the receipt from the confirmation and token and persists it. A failed save is only
 * recorded in saveFailedState and does not stop the flow, so the app navigates to the confirmation
 * screen either way.
 */
private fun onConfirmationResult(
    pickupStore: PickupReceiptStore,
    pushController: PickupPushController?,
    navController: NavHostController,
    saveFailedState: MutableState<Boolean>,
    receiptState: MutableState<PickupReceipt?>,
    ownedReceiptState: MutableState<OwnedPickupReceipt?>,
    confirmationState: MutableState<PickupOrderConfirmation?>,
    confirmation: PickupOrderConfirmation,
    token: String,
) {
    val receipt = PickupReceipt(confirmation, token)
    val saved = pickupStore.save(receipt)
    setSaveFailed(saveFailedState, !saved)
    setReceipt(receiptState, receipt)
    // The newly attached receipt supersedes any owned receipt, so the owned slot is cleared.
    setOwnedReceipt(ownedReceiptState, null)
    // Skipped entirely when no push controller is supplied.
    pushController?.foreground()
    // Every state write happens before navigate. This way the confirmation route, which reads
    // confirmationState, sees this order on its first composition.
    setConfirmation(confirmationState, confirmation)
    navController.navigate("pickupConfirmation")
}

@Composable
private fun AnimatedContentScope.confirmationScreenContent(
    navController: NavHostController,
    tabState: MutableState<String>,
    confirmationState: MutableState<PickupOrderConfirmation?>,
    confirmationLoadingState: MutableState<Boolean>,
) {
    val confirmation = readConfirmation(confirmationState)
    // Each callback is remembered against the objects it captures, so it is rebuilt only when the
    // controller or tab state changes.
    PickupConfirmationScreen(
        confirmation = confirmation,
        loading = readLoading(confirmationLoadingState),
        onCatalog = remember(tabState, navController) { { selectTab(navController, tabState, "catalog") } },
        onReceipt = remember(navController) { { navController.navigate("pickupReceipt") } },
    )
}

@Composable
private fun AnimatedContentScope.pickupRecoveryContent(
    navController: NavHostController,
    tabState: MutableState<String>,
    session: CustomerSession,
    pickupActions: PickupRecoveryActions?,
    coroutineScope: CoroutineScope,
    loadingState: MutableState<Boolean>,
    recoveryReceiptStore: PickupRecoveryReceiptStore,
    pickupStore: PickupReceiptStore,
    actionIdState: State<Long>,
    myOrdersClient: MyOrdersClient,
    cartStore: CartStore,
    cartState: State<CartState>,
    catalogRepository: CatalogRepository,
    receiptState: MutableState<PickupReceipt?>,
    ownedReceiptState: MutableState<OwnedPickupReceipt?>,
) {
    // Each new recovery action id restarts this route's composition.
    key(readActionId(actionIdState)) {
        // Both branches below use this body, so My Orders looks the same whether or not recovery
        // actions exist.
        val body: @Composable () -> Unit = {
            myOrdersColumn(
                navController = navController,
                myOrdersClient = myOrdersClient,
                tabState = tabState,
                cartStore = cartStore,
                cartState = cartState,
                catalogRepository = catalogRepository,
                receiptState = receiptState,
            )
        }
        // The remember keys for onRecover list every captured value, so a new session or store
        // yields a fresh callback rather than one holding stale references.
        if (pickupActions != null) {
            PickupRecoveryEntry(
                actions = pickupActions,
                actionId = readActionId(actionIdState),
                onBack = remember(navController) { { navController.popBackStack(); Unit } },
                onRecover = remember(coroutineScope, session, receiptState, loadingState, recoveryReceiptStore, pickupStore, ownedReceiptState) {
                    {
                        // Recovery runs on the caller's scope rather than inside composition, so
                        // it can outlive this recomposition.
                        coroutineScope.launch {
                            RecoverySessionTask(session, receiptState, loadingState, recoveryReceiptStore, pickupStore, ownedReceiptState)
                        }
                        // Without this line the lambda would return the launched Job; with it, the
                        // lambda returns Unit.
                        Unit
                    }
                },
                content = body,
            )
        } else {
            // With no recovery actions, the column renders bare, with no back or recover handling.
            body()
        }
    }
}

@Composable
private fun AnimatedContentScope.myOrdersColumn(
    navController: NavHostController,
    tabState: MutableState<String>,
    myOrdersClient: MyOrdersClient,
    cartStore: CartStore,
    cartState: State<CartState>,
    catalogRepository: CatalogRepository,
    receiptState: MutableState<PickupReceipt?>,
) {
    Column(modifier = Modifier.fillMaxSize()) {
        BrandHeader(
            cartItemCount = readCart(cartState).itemCount,
            onCart = remember(navController) { { navController.navigate("cart") } },
        )
        // receiptPublicID is null whenever no receipt is attached, because of the safe call on the
        // receipt.
        MyOrdersScreen(
            client = myOrdersClient,
            onAccount = remember(tabState, navController) { { selectTab(navController, tabState, "account") } },
            onReceipt = remember(navController) { { navController.navigate("pickupReceipt") } },
            receiptPublicID = readReceipt(receiptState)?.publicID,
            onCatalog = remember(tabState, navController) { { selectTab(navController, tabState, "catalog") } },
            cartStore = cartStore,
            catalogRepository = catalogRepository,
            onCart = remember(navController) { { navController.navigate("cart") } },
        )
    }
}

private fun RecoverySessionTask(
    session: CustomerSession,
    receiptState: MutableState<PickupReceipt?>,
    loadingState: MutableState<Boolean>,
    recoveryReceiptStore: PickupRecoveryReceiptStore,
    pickupStore: PickupReceiptStore,
    ownedReceiptState: MutableState<OwnedPickupReceipt?>,
) {
    // The session payload takes priority. Only when it is null is the stored recovery receipt
    // loaded and converted at the current access-token clock instant. If both are absent, the task
    // returns without touching loading, receipt or owned-receipt state.
    val owned = session.payload() ?: recoveryReceiptStore.load()?.toOwnedReceipt(
        CurrentSessionExpiry.accessTokenClock.instant(),
    ) ?: return
    OwnedPickupReceiptResolver(
        pickupStore = pickupStore,
        ownedReceiptStore = recoveryReceiptStore,
        attachedReceiptState = receiptState,
        ownedReceiptState = ownedReceiptState,
    ) {
        // Loading changes reported during resolution are written straight into loadingState, which
        // the recovery route passed in.
        resolve(owned, onLoadingChange = { loadingState.value = it })
    }
}
