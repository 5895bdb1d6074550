/*
 * Builds the root Compose UI. Inside a Material theme it first restores the cart. With no catalog
 * repository it stops at a static configuration notice. Otherwise it creates a navigation
 * controller and per-session mutable state for receipts and auth. Background effects keep that
 * state current: one when the session generation or token revision changes, one on every lifecycle
 * resume, and one each for incoming pickup and delivery push targets. All that state, plus the
 * injected clients and stores, goes to VelveRelAppNavigation, which draws the screens on a brand
 * background.
 */
package co.velverel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import co.velverel.app.cart.CartStore
import co.velverel.app.catalog.model.CatalogRepository
import co.velverel.app.delivery.DeliveryClient
import co.velverel.app.delivery.DeliveryPushTarget
import co.velverel.app.identity.CustomerOAuthCoordinator
import co.velverel.app.identity.CustomerPickupHistoryClient
import co.velverel.app.identity.CustomerPrivacyAuthorizationClient
import co.velverel.app.identity.CustomerPrivacyRequestClient
import co.velverel.app.identity.CustomerSession
import co.velverel.app.notifications.PickupPushController
import co.velverel.app.notifications.PickupPushTarget
import co.velverel.app.orders.MyOrdersClient
import co.velverel.app.pickup.OwnedPickupReceipt
import co.velverel.app.pickup.PickupAttemptStore
import co.velverel.app.pickup.PickupOrderClient
import co.velverel.app.pickup.PickupOrderConfirmation
import co.velverel.app.pickup.PickupReceipt
import co.velverel.app.pickup.PickupReceiptStore
import co.velverel.app.pickup.PickupRecoveryActions
import co.velverel.app.pickup.PickupRecoveryReceiptStore
import co.velverel.app.pickup.PickupRequestDraftStore
import co.velverel.app.pickup.PickupTrackingClient
import co.velverel.app.ui.design.BrandBackground
import co.velverel.app.ui.design.LocalBrandNavigationHost
import co.velverel.app.updates.AppUpdateController
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Every dependency is injected by the caller. Both push target flows are nullable, and when one is
 * null its push handling never runs, because no value is collected from it.
 */
@Composable
internal fun VelveRelApp(
    store: CartStore,
    repository: CatalogRepository?,
    session: CustomerSession,
    pickupRecoveryReceiptStore: PickupRecoveryReceiptStore,
    pickupReceiptStore: PickupReceiptStore,
    pickupPushController: PickupPushController?,
    pickupPushTargets: StateFlow<PickupPushTarget?>?,
    pickupTrackingClient: PickupTrackingClient?,
    onPickupPushConsumed: () -> Unit,
    deliveryPushTargets: StateFlow<DeliveryPushTarget?>?,
    deliveryClient: DeliveryClient?,
    onDeliveryPushConsumed: () -> Unit,
    updateController: AppUpdateController,
    pickupOrderClient: PickupOrderClient?,
    privacyAuthorizationClient: CustomerPrivacyAuthorizationClient?,
    myOrdersClient: MyOrdersClient?,
    pickupDraftStore: PickupRequestDraftStore,
    pickupAttemptStore: PickupAttemptStore,
    pickupRecoveryActions: PickupRecoveryActions?,
    customerAuthEnabled: Boolean,
    oauthCoordinator: CustomerOAuthCoordinator?,
    pickupHistoryClient: CustomerPickupHistoryClient?,
    privacyRequestClient: CustomerPrivacyRequestClient?,
) {
    MaterialTheme {
        // Keyed on store, so restore runs once per store instance and again only if a different
        // store is passed. It also runs in the missing-repository branch, since it sits above the
        // check.
        LaunchedEffect(store) { startCart(store) }
        // A null repository is the only condition that chooses between the two branches. In the
        // notice branch every dependency except store goes unused.
        if (repository == null) {
            // Without a usable backend configuration only an explanatory screen is shown.
            Column(
                modifier = Modifier.fillMaxSize().padding(32.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    "Configuraci\u00f3n incompleta",
                    style = MaterialTheme.typography.headlineSmall,
                )
                Text(
                    "Configura una URL v\u00e1lida y una clave p\u00fablica de Supabase.",
                    modifier = Modifier.padding(top = 12.dp),
                    textAlign = TextAlign.Center,
                )
            }
        } else {
            // One controller is shared by the push handlers and the navigation graph, so a push
            // navigates the same back stack the screens use.
            val navController = rememberNavController()
            val generation by session.generation.collectAsStateWithLifecycle()
            val scope = rememberCoroutineScope()
            // Plain remember, not keyed on generation, so a pickup confirmation and its save-failed
            // flag survive a session change, unlike the receipt holders below.
            val pickupConfirmation = remember { mutableStateOf<PickupOrderConfirmation?>(null) }
            val receiptSaveFailed = remember { mutableStateOf(false) }
            // Receipt state is reset whenever the session generation changes.
            val pickupReceipt = remember(generation) { mutableStateOf<PickupReceipt?>(null) }
            val ownedPickupReceipt = remember(generation) { mutableStateOf<OwnedPickupReceipt?>(null) }
            // Starts false again for each generation. The sync, refresh and push handlers all
            // receive this holder along with the two receipt holders.
            val receiptError = remember(generation) { mutableStateOf(false) }
            val tokenRevision by session.tokenRevision.collectAsStateWithLifecycle()
            // The effect restarts whenever either key changes, cancelling a sync that is still
            // running. A token revision change within the same generation therefore reruns the
            // sync without resetting the receipt holders, while a new generation does both.
            LaunchedEffect(generation, tokenRevision) {
                refreshPickup(
                    session,
                    pickupPushController,
                    pickupReceipt,
                    ownedPickupReceipt,
                    pickupRecoveryReceiptStore,
                    pickupReceiptStore,
                    receiptError,
                )
            }
            val lifecycleOwner = LocalLifecycleOwner.current
            // Keyed on generation as well as the owner, because the observer captures that
            // generation's holders; a stale observer would keep writing into the holders of an
            // ended session.
            DisposableEffect(lifecycleOwner, generation) {
                val observer = LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_RESUME) {
                        // Launched in the composition's scope, not the effect's, so a refresh
                        // started by a resume keeps running after the observer is swapped and is
                        // cancelled only when VelveRelApp leaves composition.
                        scope.launch {
                            reloadPickup(
                                session,
                                pickupReceipt,
                                ownedPickupReceipt,
                                pickupRecoveryReceiptStore,
                                pickupReceiptStore,
                                receiptError,
                            )
                        }
                    }
                }
                lifecycleOwner.lifecycle.addObserver(observer)
                // Removing the observer on dispose stops observers from piling up, one per key
                // change, on the same lifecycle.
                onDispose {
                    lifecycleOwner.lifecycle.removeObserver(observer)
                }
            }
            // The flow is collected only if it exists; a null flow yields a null target, and the
            // effect below then returns at once.
            val pickupPushTarget = pickupPushTargets?.collectAsStateWithLifecycle()?.value
            // Keyed on the target value, so handling restarts when a new target arrives and
            // cancels any unfinished handler. A StateFlow does not re-emit an equal value, so the
            // same target is not handled twice in a row unless it changes in between.
            LaunchedEffect(pickupPushTarget) {
                // A null target means there is nothing pending, including right after the flow
                // clears.
                val target = pickupPushTarget ?: return@LaunchedEffect
                recoverPickupPush(
                    target,
                    session,
                    navController,
                    onPickupPushConsumed,
                    pickupPushController,
                    pickupTrackingClient,
                    pickupReceiptStore,
                    pickupReceipt,
                    receiptError,
                    ownedPickupReceipt,
                    pickupRecoveryReceiptStore,
                )
            }
            val deliveryPushTarget = deliveryPushTargets?.collectAsStateWithLifecycle()?.value
            // Same pattern as the pickup push: a new delivery target cancels any unfinished
            // handler and starts a new one. The pickup push controller is passed along, so
            // delivery handling can reach it.
            LaunchedEffect(deliveryPushTarget) {
                val target = deliveryPushTarget ?: return@LaunchedEffect
                handleDeliveryPush(
                    target,
                    deliveryClient,
                    navController,
                    onDeliveryPushConsumed,
                    pickupPushController,
                )
            }
            // rememberSaveable keeps the tab across configuration changes and saved-state
            // restoration; "home" is only the first value.
            val selectedTab = rememberSaveable { mutableStateOf("home") }
            // Read as state, so each navigation recomposes this function with the new route.
            val currentRoute = navController.currentBackStackEntryAsState().value?.destination?.route
            val cartState = store.state.collectAsStateWithLifecycle()
            // Mirrors the current route into selectedTab, so navigation that did not come from a
            // tab tap, such as a push, still selects the matching tab. A null route leaves the tab
            // as it was.
            LaunchedEffect(currentRoute) {
                syncSelectedTab(currentRoute, selectedTab)
            }
            BrandBackground {
                Column(modifier = Modifier.fillMaxSize().safeDrawingPadding()) {
                    // Sets LocalBrandNavigationHost to true for everything composed inside, so
                    // composables that read it can tell they are drawn within this host.
                    CompositionLocalProvider(LocalBrandNavigationHost provides true) {
                        // The MutableState holders themselves are passed, not their values, so
                        // screens can write the receipt, tab and auth state that the effects above
                        // also write, and both sides see each other's changes.
                        VelveRelAppNavigation(
                            controller = navController,
                            repository = repository,
                            store = store,
                            titleState = selectedTab,
                            updateController = updateController,
                            coroutineScope = scope,
                            session = session,
                            receiptState = pickupReceipt,
                            ownedReceiptState = ownedPickupReceipt,
                            recoveryReceiptStore = pickupRecoveryReceiptStore,
                            receiptErrorState = receiptError,
                            receiptStore = pickupReceiptStore,
                            pickupOrderClient = pickupOrderClient,
                            deliveryClient = deliveryClient,
                            generationState = session.generation.collectAsStateWithLifecycle(),
                            privacyAuthClient = privacyAuthorizationClient,
                            pushController = pickupPushController,
                            ordersClient = myOrdersClient,
                            requestDraftStore = pickupDraftStore,
                            attemptStore = pickupAttemptStore,
                            recoveryActions = pickupRecoveryActions,
                            cartState = cartState,
                            trackingClient = pickupTrackingClient,
                            isSignedIn = customerAuthEnabled && canRecoverSession(session),
                            oauthCoordinator = oauthCoordinator,
                            pickupHistoryClient = pickupHistoryClient,
                            privacyRequestClient = privacyRequestClient,
                            receiptSaveFailedState = receiptSaveFailed,
                            confirmationState = pickupConfirmation,
                        )
                    }
                }
            }
        }
    }
}
