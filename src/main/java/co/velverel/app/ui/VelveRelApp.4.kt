/*
 * Builds the app's main screen area: a navigation host holding every route, with a brand
 * navigation bar placed below it in the same column. One composable gathers the catalog, cart,
 * session, pickup and delivery dependencies, plus the shared mutable states, and hands each route
 * only the subset its screen needs. Screens share state through the same MutableState and store
 * instances passed to several routes. The graph lambda is remembered so that NavHost receives a
 * stable builder. The bar's title is read from the same titleState that several screens receive.
 */
package co.velverel.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import co.velverel.app.addresses.AddressBookScreen
import co.velverel.app.cart.CartStore
import co.velverel.app.catalog.model.CatalogRepository
import co.velverel.app.delivery.DeliveryClient
import co.velverel.app.identity.CustomerOAuthCoordinator
import co.velverel.app.identity.CustomerPickupHistoryClient
import co.velverel.app.identity.CustomerPrivacyAuthorizationClient
import co.velverel.app.identity.CustomerPrivacyRequestClient
import co.velverel.app.identity.CustomerSession
import co.velverel.app.notifications.PickupPushController
import co.velverel.app.orders.MyOrdersClient
import co.velverel.app.pickup.PickupAttemptStore
import co.velverel.app.pickup.PickupOrderClient
import co.velverel.app.pickup.PickupReceiptStore
import co.velverel.app.pickup.PickupRecoveryActions
import co.velverel.app.pickup.PickupRecoveryReceiptStore
import co.velverel.app.pickup.PickupRequestDraftStore
import co.velverel.app.pickup.PickupTrackingClient
import co.velverel.app.ui.design.BrandNavigation
import co.velverel.app.updates.AppUpdateController
import kotlinx.coroutines.CoroutineScope

/**
 * Declared on ColumnScope so that Modifier.weight is available for the NavHost below. The nullable
 * clients are passed through unchanged to the route screens, and only the addresses route checks
 * one of them for null here. isSignedIn is a plain Boolean rather than State, so a change in it
 * reaches this function as a new argument and becomes a new remember key.
 */
@Composable
private fun ColumnScope.appContent(
    controller: NavHostController,
    repository: CatalogRepository,
    store: CartStore,
    titleState: MutableState<String>,
    updateController: AppUpdateController,
    coroutineScope: CoroutineScope,
    session: CustomerSession,
    pendingOrderState: MutableState<PendingCheckout?>,
    pendingPickupState: MutableState<PendingPickupCheckout?>,
    recoveryReceiptStore: PickupRecoveryReceiptStore,
    receiptDraftState: MutableState<PickupReceiptDraft?>,
    receiptStore: PickupReceiptStore,
    pickupOrderClient: PickupOrderClient?,
    deliveryClient: DeliveryClient?,
    deliveryState: State<DeliveryConnection?>,
    privacyAuthClient: CustomerPrivacyAuthorizationClient?,
    pushController: PickupPushController?,
    ordersClient: MyOrdersClient?,
    requestDraftStore: PickupRequestDraftStore,
    attemptStore: PickupAttemptStore,
    recoveryActions: PickupRecoveryActions,
    orderState: State<Order?>,
    trackingClient: PickupTrackingClient?,
    isSignedIn: Boolean,
    oauthCoordinator: CustomerOAuthCoordinator?,
    pickupHistoryClient: CustomerPickupHistoryClient?,
    privacyRequestClient: CustomerPrivacyRequestClient?,
    confirmationDraftState: MutableState<PickupConfirmationDraft?>,
    confirmationState: MutableState<PickupConfirmation?>,
) {
    // The NavGraphBuilder lambda is recreated only when one of these keys changes, compared by
    // equals. Otherwise the same instance is passed to NavHost, which keys its graph on the
    // builder. A change in isSignedIn, for example from false to true, therefore produces a new
    // lambda and a rebuilt graph.
    val graph: NavGraphBuilder.() -> Unit = remember(
        repository,
        store,
        controller,
        titleState,
        updateController,
        coroutineScope,
        session,
        pendingOrderState,
        pendingPickupState,
        recoveryReceiptStore,
        receiptDraftState,
        receiptStore,
        pickupOrderClient,
        deliveryClient,
        deliveryState,
        privacyAuthClient,
        pushController,
        ordersClient,
        requestDraftStore,
        attemptStore,
        recoveryActions,
        orderState,
        trackingClient,
        isSignedIn,
        oauthCoordinator,
        pickupHistoryClient,
        privacyRequestClient,
    ) {
        {
            // "home" is the start destination given to NavHost below. Each route passes `this`,
            // the content lambda's receiver, as navGraphBuilder, and `it`, its back stack entry,
            // alongside its dependencies.
            composable("home") {
                homeScreen(
                    repository = repository,
                    store = store,
                    controller = controller,
                    titleState = titleState,
                    updateController = updateController,
                    navGraphBuilder = this,
                    it = it,
                )
            }
            // The catalog route receives both pending checkout states and the receipt stores, so
            // changes it makes to them are visible to the pickup, orders and receipt routes, which
            // hold the same instances.
            composable("catalog") {
                catalogScreen(
                    repository = repository,
                    store = store,
                    controller = controller,
                    coroutineScope = coroutineScope,
                    session = session,
                    pendingOrderState = pendingOrderState,
                    pendingPickupState = pendingPickupState,
                    recoveryReceiptStore = recoveryReceiptStore,
                    receiptDraftState = receiptDraftState,
                    receiptStore = receiptStore,
                    navGraphBuilder = this,
                    it = it,
                )
            }
            // The {productId} segment becomes an argument on the back stack entry `it`. For
            // "product/42", for example, the entry carries productId as the string "42".
            composable("product/{productId}") {
                productScreen(
                    repository = repository,
                    store = store,
                    controller = controller,
                    navGraphBuilder = this,
                    it = it,
                )
            }
            // The cart route receives both optional clients even when they are null, so it gets
            // both checkout clients unchanged, whether or not they are present.
            composable(route = "cart") {
                cartScreen(
                    store = store,
                    titleState = titleState,
                    controller = controller,
                    pickupOrderClient = pickupOrderClient,
                    deliveryClient = deliveryClient,
                    navGraphBuilder = this,
                    it = it,
                )
            }
            // Shares deliveryState, a read-only State, with the delivery list, delivery detail,
            // pickup, orders and receipt routes.
            composable("delivery") {
                deliveryScreen(
                    deliveryClient = deliveryClient,
                    store = store,
                    controller = controller,
                    titleState = titleState,
                    privacyAuthClient = privacyAuthClient,
                    pushController = pushController,
                    deliveryState = deliveryState,
                    navGraphBuilder = this,
                    it = it,
                )
            }
            // Receives the same dependencies as the detail route below. The two routes differ only
            // in the path, and so in the back stack entry they get.
            composable("deliveries") {
                deliveriesScreen(
                    deliveryClient = deliveryClient,
                    ordersClient = ordersClient,
                    titleState = titleState,
                    controller = controller,
                    store = store,
                    repository = repository,
                    deliveryState = deliveryState,
                    pendingOrderState = pendingOrderState,
                    navGraphBuilder = this,
                    it = it,
                )
            }
            // The {publicId} segment is carried in `it`, so "deliveries/abc" yields publicId "abc"
            // for the detail screen.
            composable("deliveries/{publicId}") {
                deliveryDetailScreen(
                    deliveryClient = deliveryClient,
                    ordersClient = ordersClient,
                    titleState = titleState,
                    controller = controller,
                    store = store,
                    repository = repository,
                    deliveryState = deliveryState,
                    pendingOrderState = pendingOrderState,
                    navGraphBuilder = this,
                    it = it,
                )
            }
            // The route with the most dependencies. It is the only one besides the confirmation
            // route that receives confirmationDraftState and confirmationState, so those two
            // routes share those values through the same MutableState objects.
            composable("pickup") {
                pickupScreen(
                    pickupOrderClient = pickupOrderClient,
                    store = store,
                    requestDraftStore = requestDraftStore,
                    attemptStore = attemptStore,
                    pendingOrderState = pendingOrderState,
                    controller = controller,
                    recoveryActions = recoveryActions,
                    privacyAuthClient = privacyAuthClient,
                    coroutineScope = coroutineScope,
                    session = session,
                    pendingPickupState = pendingPickupState,
                    recoveryReceiptStore = recoveryReceiptStore,
                    receiptDraftState = receiptDraftState,
                    receiptStore = receiptStore,
                    deliveryClient = deliveryClient,
                    pushController = pushController,
                    deliveryState = deliveryState,
                    confirmationDraftState = confirmationDraftState,
                    confirmationState = confirmationState,
                    navGraphBuilder = this,
                    it = it,
                )
            }
            // Reads and writes the same confirmation states that the pickup route holds, so
            // whatever the pickup route left in them is what this screen gets.
            composable("pickupConfirmation") {
                pickupConfirmationScreen(
                    titleState = titleState,
                    controller = controller,
                    confirmationState = confirmationState,
                    confirmationDraftState = confirmationDraftState,
                    navGraphBuilder = this,
                    it = it,
                )
            }
            // Gets orderState as a read-only State, so its value comes from the State object
            // passed into this composable.
            composable("orders") {
                ordersScreen(
                    recoveryActions = recoveryActions,
                    controller = controller,
                    coroutineScope = coroutineScope,
                    session = session,
                    pendingOrderState = pendingOrderState,
                    pendingPickupState = pendingPickupState,
                    recoveryReceiptStore = recoveryReceiptStore,
                    receiptDraftState = receiptDraftState,
                    receiptStore = receiptStore,
                    deliveryState = deliveryState,
                    ordersClient = ordersClient,
                    titleState = titleState,
                    store = store,
                    repository = repository,
                    orderState = orderState,
                    navGraphBuilder = this,
                    it = it,
                )
            }
            // The only route that receives trackingClient.
            composable("pickupReceipt") {
                pickupReceiptScreen(
                    recoveryActions = recoveryActions,
                    controller = controller,
                    coroutineScope = coroutineScope,
                    session = session,
                    pendingOrderState = pendingOrderState,
                    pendingPickupState = pendingPickupState,
                    recoveryReceiptStore = recoveryReceiptStore,
                    receiptDraftState = receiptDraftState,
                    receiptStore = receiptStore,
                    deliveryClient = deliveryClient,
                    trackingClient = trackingClient,
                    deliveryState = deliveryState,
                    pushController = pushController,
                    titleState = titleState,
                    orderState = orderState,
                    navGraphBuilder = this,
                    it = it,
                )
            }
            // Unlike the other routes, this one is not delegated to a local screen function. It
            // builds AddressBookScreen directly.
            composable("addresses") {
                // When deliveryClient is null, apply is skipped and the destination composes
                // nothing. Otherwise `addresses` resolves against deliveryClient as the apply
                // receiver.
                deliveryClient?.apply {
                    AddressBookScreen(
                        repository = addresses,
                        onBack = remember(controller) {
                            {
                                // popBackStack returns a Boolean that reports whether an entry was
                                // popped. That result is discarded here.
                                controller.popBackStack()
                                // Makes the lambda's result Unit instead of the Boolean from
                                // popBackStack, so the block fits onBack. remember(controller)
                                // keeps the same callback instance across recompositions for as
                                // long as controller is unchanged.
                                Unit
                            }
                        },
                    )
                }
            }
            // The only route that receives isSignedIn, oauthCoordinator, pickupHistoryClient and
            // privacyRequestClient, so sign-in and privacy clients reach no other screen through
            // this graph.
            composable("account") {
                accountScreen(
                    deliveryClient = deliveryClient,
                    controller = controller,
                    session = session,
                    isSignedIn = isSignedIn,
                    oauthCoordinator = oauthCoordinator,
                    pickupHistoryClient = pickupHistoryClient,
                    privacyAuthClient = privacyAuthClient,
                    privacyRequestClient = privacyRequestClient,
                    pushController = pushController,
                    receiptStore = receiptStore,
                    pendingOrderState = pendingOrderState,
                    updateController = updateController,
                    orderState = orderState,
                    navGraphBuilder = this,
                    it = it,
                )
            }
        }
    }
    // Computed from titleState on every recomposition of this function. It is the title the bar
    // below displays.
    val currentTitle = currentTitle(titleState)

    // Placed first in the column. With weight(1f), it fills the height left over after
    // BrandNavigation is measured, so the bar stays at the bottom.
    NavHost(
        navController = controller,
        startDestination = "home",
        modifier = Modifier.weight(1f),
        builder = graph,
    )

    // Composed after NavHost in the column, so it sits below the navigation content.
    BrandNavigation(
        title = currentTitle,
        brandNavigationAction = remember(titleState, controller) {
            // The action is created once for each pair of titleState and controller, and stays the
            // same instance across recompositions until either of them changes.
            controller.brandNavigationAction(titleState)
        },
    )
}
