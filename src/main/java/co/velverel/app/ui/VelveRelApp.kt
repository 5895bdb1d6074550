/*
 * Supplies one fixed Spanish label as row-scoped content, ready for a button's content slot.
 */
package co.velverel.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import co.velverel.app.addresses.AddressBookScreen
import co.velverel.app.cart.CartState
import co.velverel.app.cart.CartStore
import co.velverel.app.cart.ui.CartScreen
import co.velverel.app.catalog.model.CatalogRepository
import co.velverel.app.catalog.ui.CatalogRoute
import co.velverel.app.catalog.ui.ProductDetailRoute
import co.velverel.app.delivery.DeliveryClient
import co.velverel.app.delivery.DeliveryPushTarget
import co.velverel.app.delivery.DeliveryRequestScreen
import co.velverel.app.identity.CustomerOAuthCoordinator
import co.velverel.app.identity.CustomerPickupHistoryClient
import co.velverel.app.identity.CustomerPrivacyAuthorizationClient
import co.velverel.app.identity.CustomerPrivacyRequestClient
import co.velverel.app.identity.CustomerSession
import co.velverel.app.notifications.PickupPushController
import co.velverel.app.notifications.PickupPushTarget
import co.velverel.app.orders.MyOrdersClient
import co.velverel.app.orders.MyOrdersScreen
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
import co.velverel.app.pickup.ui.PickupConfirmationScreen
import co.velverel.app.pickup.ui.PickupReceiptScreen
import co.velverel.app.pickup.ui.PickupRecoveryEntry
import co.velverel.app.pickup.ui.PickupRequestScreen
import co.velverel.app.ui.design.BrandHeader
import co.velverel.app.ui.design.BrandNavigation
import co.velverel.app.ui.design.CommerceNotice
import co.velverel.app.ui.theme.VelveRelTheme
import co.velverel.app.updates.AppUpdateCard
import co.velverel.app.updates.AppUpdateController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal val viewAddressesTextButtonContent: @Composable RowScope.() -> Unit = { Text("Ver mis domicilios") }

// Root app composable: wraps the app content in the theme.
@Composable
internal fun VelveRelApp(
    repository: CatalogRepository?,
    cart: CartStore,
    pickupClient: PickupOrderClient?,
    pickupTrackingClient: PickupTrackingClient?,
    pickupDraftStore: PickupRequestDraftStore,
    pickupAttemptStore: PickupAttemptStore,
    pickupReceiptStore: PickupReceiptStore,
    customerSession: CustomerSession,
    customerAuthEnabled: Boolean,
    customerOAuthCoordinator: CustomerOAuthCoordinator?,
    customerPickupHistoryClient: CustomerPickupHistoryClient?,
    customerPrivacyClient: CustomerPrivacyAuthorizationClient?,
    customerPrivacyRequestClient: CustomerPrivacyRequestClient?,
    recoveryActions: PickupRecoveryActions? = null,
    recoveryReceiptStore: PickupRecoveryReceiptStore,
    darkTheme: Boolean = isSystemInDarkTheme(),
    push: PickupPushController? = null,
    pendingPush: StateFlow<PickupPushTarget?>? = null,
    onPushHandled: () -> Unit = {},
    updates: AppUpdateController,
    ordersClient: MyOrdersClient? = null,
    delivery: DeliveryClient? = null,
    pendingDelivery: StateFlow<DeliveryPushTarget?>? = null,
    onDeliveryHandled: () -> Unit = {}
) {
    VelveRelTheme(darkTheme) {
        VelveRelApp(
            store = cart,
            repository = repository,
            session = customerSession,
            pickupRecoveryReceiptStore = recoveryReceiptStore,
            pickupReceiptStore = pickupReceiptStore,
            pickupPushController = push,
            pickupPushTargets = pendingPush,
            pickupTrackingClient = pickupTrackingClient,
            onPickupPushConsumed = onPushHandled,
            deliveryPushTargets = pendingDelivery,
            deliveryClient = delivery,
            onDeliveryPushConsumed = onDeliveryHandled,
            updateController = updates,
            pickupOrderClient = pickupClient,
            privacyAuthorizationClient = customerPrivacyClient,
            myOrdersClient = ordersClient,
            pickupDraftStore = pickupDraftStore,
            pickupAttemptStore = pickupAttemptStore,
            pickupRecoveryActions = recoveryActions,
            customerAuthEnabled = customerAuthEnabled,
            oauthCoordinator = customerOAuthCoordinator,
            pickupHistoryClient = customerPickupHistoryClient,
            privacyRequestClient = customerPrivacyRequestClient,
        )
    }
}

/*
 * Keeps the pickup receipt UI in step with the customer's session and lets the user switch tabs.
 * When the screen resumes, or a recovery finishes, loadReceipt gets the session and the staged
 * recovery receipt on Dispatchers.IO. applyReceiptResult then writes the result into the shared
 * Compose states for the receipt, the owned receipt and the failure flag. After a finished
 * recovery, the app opens the receipt screen only once that write is done. selectTab records the
 * chosen tab before it navigates, so restoreState can compare the new tab with the old one.
 */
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
internal suspend fun loadReceipt(
    customerSession: CustomerSession,
    receipt: MutableState<PickupReceipt?>,
    ownedReceipt: MutableState<OwnedPickupReceipt?>,
    recoveryReceiptStore: PickupRecoveryReceiptStore?,
    pickupReceiptStore: PickupReceiptStore,
    receiptError: MutableState<Boolean>,
) {
    val session = withContext(Dispatchers.IO) {
        runCatching { customerSession.capture() }.getOrNull()
    }
    if (session == null) {
        setReceipt(receipt, null)
        setOwnedReceipt(ownedReceipt, null)
        return
    }
    val staged = withContext(Dispatchers.IO) {
        // runCatching keeps an exception from current() as a failed Result. A null store gives a
        // successful null, which is handled like an empty lookup rather than a failure.
        runCatching { recoveryReceiptStore?.current() }
    }
    customerSession.withCurrent(session) {
        applyReceiptResult(staged, pickupReceiptStore, receiptError, ownedReceipt, receipt)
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
    setOwnedReceipt(ownedReceipt, staged.getOrNull().takeUnless { staged.isFailure })
    val remembered = readOwnedReceipt(ownedReceipt)
    // Worked cases: an owned receipt present shows its receipt; success with no owned receipt
    // shows receiptStore.current(); a failure shows nothing.
    setReceipt(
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
    pushController: PickupPushController?,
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
        // The owned receipt is also handed to the store the push controller syncs and checks
        // messages against, as onConfirmationResult does; the owned state stays as loaded.
        readOwnedReceipt(ownedReceipt)?.let { receiptStore.save(it.receipt) }
        pushController?.foreground()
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
internal fun selectTab(
    controller: NavHostController,
    selected: MutableState<String>,
    route: String,
) = with(controller) {
    // This must be read before writeTab replaces the stored route.
    val alreadySelected = readTab(selected) == route
    selected.value = route
    navigate(route.takeUnless { it == "pickupReceipt" } ?: "orders") {
        popUpTo("home") { saveState = true }
        launchSingleTop = true
        // For example, moving from home to orders restores the saved orders stack. Tapping orders
        // again while it is selected does not restore it, and home never restores. Choosing
        // pickupReceipt opens the orders route while selected still holds pickupReceipt.
        restoreState = route != "home" && !alreadySelected
    }
}

/*
 * Builds the app's main screen area: a navigation host holding every route, with a brand
 * navigation bar placed below it in the same column. One composable gathers the catalog, cart,
 * session, pickup and delivery dependencies, plus the shared mutable states, and hands each route
 * only the subset its screen needs. Screens share state through the same MutableState and store
 * instances passed to several routes. The graph lambda is remembered so that NavHost receives a
 * stable builder. The bar's title is read from the same titleState that several screens receive.
 */
/**
 * Declared on ColumnScope so that Modifier.weight is available for the NavHost below. The nullable
 * clients are passed through unchanged to the route screens, and only the addresses route checks
 * one of them for null here. isSignedIn is a plain Boolean rather than State, so a change in it
 * reaches this function as a new argument and becomes a new remember key.
 */
@Composable
internal fun ColumnScope.VelveRelAppNavigation(
    controller: NavHostController,
    repository: CatalogRepository,
    store: CartStore,
    titleState: MutableState<String>,
    updateController: AppUpdateController,
    coroutineScope: CoroutineScope,
    session: CustomerSession,
    receiptState: MutableState<PickupReceipt?>,
    ownedReceiptState: MutableState<OwnedPickupReceipt?>,
    recoveryReceiptStore: PickupRecoveryReceiptStore,
    receiptErrorState: MutableState<Boolean>,
    receiptStore: PickupReceiptStore,
    pickupOrderClient: PickupOrderClient?,
    deliveryClient: DeliveryClient?,
    generationState: State<Long>,
    privacyAuthClient: CustomerPrivacyAuthorizationClient?,
    pushController: PickupPushController?,
    ordersClient: MyOrdersClient?,
    requestDraftStore: PickupRequestDraftStore,
    attemptStore: PickupAttemptStore,
    recoveryActions: PickupRecoveryActions?,
    cartState: State<CartState>,
    trackingClient: PickupTrackingClient?,
    isSignedIn: Boolean,
    oauthCoordinator: CustomerOAuthCoordinator?,
    pickupHistoryClient: CustomerPickupHistoryClient?,
    privacyRequestClient: CustomerPrivacyRequestClient?,
    receiptSaveFailedState: MutableState<Boolean>,
    confirmationState: MutableState<PickupOrderConfirmation?>,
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
        receiptState,
        ownedReceiptState,
        recoveryReceiptStore,
        receiptErrorState,
        receiptStore,
        pickupOrderClient,
        deliveryClient,
        generationState,
        privacyAuthClient,
        pushController,
        ordersClient,
        requestDraftStore,
        attemptStore,
        recoveryActions,
        cartState,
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
                catalogWithUpdateCard(
                    repository = repository,
                    cartStore = store,
                    controller = controller,
                    selectedTab = titleState,
                    updateController = updateController,
                )
            // The catalog route receives both pending checkout states and the receipt stores, so
            // changes it makes to them are visible to the pickup, orders and receipt routes, which
            // hold the same instances.
                catalogWithPickupRecovery(
                    repository = repository,
                    cartStore = store,
                    controller = controller,
                    scope = coroutineScope,
                    session = session,
                    receiptState = receiptState,
                    recoveryState = ownedReceiptState,
                    recoveryReceiptStore = recoveryReceiptStore,
                    selectedTab = titleState,
                    receiptStore = receiptStore,
                )
            // The {productId} segment becomes an argument on the back stack entry `it`. For
            // "product/42", for example, the entry carries productId as the string "42".
                productDetailEntry(
                    repository = repository,
                    cartStore = store,
                    controller = controller,
                )
            // The cart route receives both optional clients even when they are null, so it gets
            // both checkout clients unchanged, whether or not they are present.
                cartEntry(
                    cartStore = store,
                    selectedTab = titleState,
                    controller = controller,
                    pickupClient = pickupOrderClient,
                    deliveryClient = deliveryClient,
                )
            // Shares generationState, a read-only State, with the delivery list, delivery detail,
            // pickup, orders and receipt routes.
            composable("delivery") {
                deliveryDestination(
                    client = deliveryClient,
                    store = store,
                    controller = controller,
                    autoSelectedTab = titleState,
                    privacyClient = privacyAuthClient ?: return@composable,
                    pickupPush = pushController,
                    sessionGeneration = generationState,
                    animatedScope = this,
                    entry = it,
                )
            }
            // Receives the same dependencies as the detail route below. The two routes differ only
            // in the path, and so in the back stack entry they get.
            composable("deliveries") {
                myOrdersDestination(
                    client = deliveryClient,
                    myOrdersClient = ordersClient ?: return@composable,
                    autoSelectedTab = titleState,
                    controller = controller,
                    cartStore = store,
                    catalogRepository = repository,
                    sessionGeneration = generationState,
                    pickupReceipt = receiptState,
                    animatedScope = this,
                    entry = it,
                )
            }
            // The {publicId} segment is carried in `it`, so "deliveries/abc" yields publicId "abc"
            // for the detail screen.
            composable("deliveries/{publicId}") {
                myOrdersDeepLinkDestination(
                    client = deliveryClient,
                    myOrdersClient = ordersClient ?: return@composable,
                    autoSelectedTab = titleState,
                    controller = controller,
                    cartStore = store,
                    catalogRepository = repository,
                    sessionGeneration = generationState,
                    pickupReceipt = receiptState,
                    animatedScope = this,
                    entry = it,
                )
            }
            // The route with the most dependencies. It is the only one besides the confirmation
            // route that receives receiptSaveFailedState and confirmationState, so those two
            // routes share those values through the same MutableState objects.
            composable("pickup") {
                pickupRequestDestination(
                    client = pickupOrderClient,
                    store = store,
                    draftStore = requestDraftStore,
                    attemptStore = attemptStore,
                    pickupReceipt = receiptState,
                    controller = controller,
                    pickupRecoveryActions = recoveryActions,
                    privacyClient = privacyAuthClient,
                    appScope = coroutineScope,
                    session = session,
                    ownedReceipt = ownedReceiptState,
                    pickupRecoveryReceiptStore = recoveryReceiptStore,
                    receiptError = receiptErrorState,
                    pickupReceiptStore = receiptStore,
                    deliveryRequestClient = deliveryClient,
                    pickupPush = pushController,
                    sessionGeneration = generationState,
                    receiptSaveFailed = receiptSaveFailedState,
                    confirmationState = confirmationState,
                    animatedScope = this,
                    entry = it,
                )
            }
            // Reads and writes the same confirmation states that the pickup route holds, so
            // whatever the pickup route left in them is what this screen gets.
            composable("pickupConfirmation") {
                confirmationScreenContent(
                    tabState = titleState,
                    navController = controller,
                    confirmationState = confirmationState,
                    receiptSaveFailedState = receiptSaveFailedState,
                )
            }
            // Gets cartState as a read-only State, so its value comes from the State object
            // passed into this composable.
            composable("orders") {
                pickupRecoveryContent(
                    pickupActions = recoveryActions,
                    navController = controller,
                    coroutineScope = coroutineScope,
                    session = session,
                    receiptState = receiptState,
                    ownedReceiptState = ownedReceiptState,
                    recoveryReceiptStore = recoveryReceiptStore,
                    loadingState = receiptErrorState,
                    pickupStore = receiptStore,
                    generationState = generationState,
                    myOrdersClient = ordersClient ?: return@composable,
                    tabState = titleState,
                    cartStore = store,
                    catalogRepository = repository,
                    cartState = cartState,
                )
            }
            // The only route that receives trackingClient.
            composable("pickupReceipt") {
                PickupRoute(
                    pickupRecovery = recoveryActions,
                    navController = controller,
                    scope = coroutineScope,
                    session = session,
                    pickupReceipt = receiptState,
                    ownedPickupReceipt = ownedReceiptState,
                    pickupRecoveryStore = recoveryReceiptStore,
                    receiptError = receiptErrorState,
                    pickupReceiptStore = receiptStore,
                    deliveryClient = deliveryClient,
                    pickupTrackingClient = trackingClient,
                    pickupGeneration = generationState,
                    pickupPush = pushController,
                    selectedTab = titleState,
                    cart = cartState,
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
                        client = addresses,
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
                CustomerIdentityDestination(
                    deliveryClient = deliveryClient,
                    navController = controller,
                    session = session,
                    isSignedIn = isSignedIn,
                    coordinator = oauthCoordinator ?: return@composable,
                    historyClient = pickupHistoryClient ?: return@composable,
                    privacyAuthorizationClient = privacyAuthClient ?: return@composable,
                    privacyRequestClient = privacyRequestClient ?: return@composable,
                    pushController = pushController,
                    receiptStore = receiptStore,
                    pickupReceipt = receiptState,
                    updateController = updateController,
                    cartState = cartState,
                    entry = it,
                )
            }
        }
    }
    // Computed from titleState on every recomposition of this function. It is the title the bar
    // below displays.
    val currentTitle = readTab(titleState)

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
            TabSelector(controller, titleState)
        },
    )
}

/*
 * Registers Compose navigation destinations for the catalog, product detail and cart screens,
 * turning each screen's callbacks into NavHostController routes such as "product/{id}", "cart",
 * "pickup" and "delivery". Two catalog builders: one registers the "home" route and adds an update
 * card header and bottom bar, the other registers "catalog" and starts pickup recovery in a coroutine. The
 * MutableState holders passed in belong to the caller and are changed from inside the click
 * callbacks.
 */
/**
 * Adds the bottom bar, and the header shows AppUpdateCard only when updateController is non-null;
 * with null, the header lambda emits nothing.
 */
private fun NavGraphBuilder.catalogWithUpdateCard(
    repository: CatalogRepository,
    cartStore: CartStore,
    controller: NavHostController,
    selectedTab: MutableState<String>,
    updateController: AppUpdateController?,
) {
    composable("home") {
        // The product click builds "product/$it", which has to keep matching the
        // "product/{productId}" pattern registered in productDetailEntry, or the navigate call
        // will find no destination.
        CatalogRoute(
            repository = repository,
            cart = cartStore,
            onProduct = { controller.navigate("product/$it") },
            onCart = { controller.navigate("cart") },
            onPickupReceipt = { selectTab(controller, selectedTab, "pickupReceipt") },
            onAccount = { selectTab(controller, selectedTab, "account") },
            home = true,
            onShop = { selectTab(controller, selectedTab, "catalog") },
            notice = {
                updateController?.let { AppUpdateCard(it) }
            },
        )
    }
}

/**
 * Unlike catalogWithUpdateCard, account goes straight to the "account" route instead of through
 * selectTab, and showBottomBar and header keep CatalogRoute's defaults.
 */
private fun NavGraphBuilder.catalogWithPickupRecovery(
    repository: CatalogRepository,
    cartStore: CartStore,
    controller: NavHostController,
    scope: CoroutineScope,
    session: CustomerSession,
    selectedTab: MutableState<String>,
    recoveryState: MutableState<OwnedPickupReceipt?>,
    recoveryReceiptStore: PickupRecoveryReceiptStore,
    receiptState: MutableState<PickupReceipt?>,
    receiptStore: PickupReceiptStore,
) {
    composable("catalog") {
        // A pickup receipt click starts recovery work instead of switching tabs, passing the
        // session, stores and state holders through to launchPickupRecovery.
        CatalogRoute(
            repository = repository,
            cart = cartStore,
            onProduct = { controller.navigate("product/$it") },
            onCart = { controller.navigate("cart") },
            onPickupReceipt = {
                launchPickupRecovery(
                    scope = scope,
                    controller = controller,
                    session = session,
                    selectedTab = selectedTab,
                    recoveryState = recoveryState,
                    recoveryReceiptStore = recoveryReceiptStore,
                    receiptState = receiptState,
                    receiptStore = receiptStore,
                )
            },
            onAccount = { controller.navigate("account") },
        )
    }
}

private fun launchPickupRecovery(
    scope: CoroutineScope,
    controller: NavHostController,
    session: CustomerSession,
    selectedTab: MutableState<String>,
    recoveryState: MutableState<OwnedPickupReceipt?>,
    recoveryReceiptStore: PickupRecoveryReceiptStore,
    receiptState: MutableState<PickupReceipt?>,
    receiptStore: PickupReceiptStore,
) {
    // Launches the block from pickupRecoveryBlock on the given scope and returns at once, so the
    // click handler never waits; the work lives only as long as that scope.
    scope.launch(block = pickupRecoveryBlock(controller, session, selectedTab, recoveryState, recoveryReceiptStore, receiptState, receiptStore))
}

// Selects the receipt tab, then loads the receipt and opens it once loaded.
private fun pickupRecoveryBlock(
    controller: NavHostController,
    session: CustomerSession,
    selectedTab: MutableState<String>,
    recoveryState: MutableState<OwnedPickupReceipt?>,
    recoveryReceiptStore: PickupRecoveryReceiptStore,
    receiptState: MutableState<PickupReceipt?>,
    receiptStore: PickupReceiptStore,
): suspend CoroutineScope.() -> Unit = {
    selectedTab.value = "pickupReceipt"
    loadReceiptAndNavigate(controller, session, receiptState, recoveryState, recoveryReceiptStore, receiptStore, mutableStateOf(false))
}

/**
 * productId comes from the back-stack entry's arguments and is null when there are none;
 * ProductDetailRoute receives it as a nullable string.
 */
private fun NavGraphBuilder.productDetailEntry(
    repository: CatalogRepository,
    cartStore: CartStore,
    controller: NavHostController,
) = composable("product/{productId}") { entry ->
    ProductDetailRoute(
        productId = entry.arguments?.getString("productId"),
        repository = repository,
        cart = cartStore,
        onBack = { controller.popBackStack() },
        onCart = { controller.navigate("cart") },
    )
}


private fun NavGraphBuilder.cartEntry(
    cartStore: CartStore,
    selectedTab: MutableState<String>,
    controller: NavHostController,
    pickupClient: PickupOrderClient?,
    deliveryClient: DeliveryClient?,
) = composable("cart") {
    // Each checkout callback is built with let, so it is null when its client is null; for
    // example, a null deliveryClient passes onStartDeliveryCheckout = null.
    CartScreen(
        cart = cartStore,
        onContinueShopping = { selectTab(controller, selectedTab, "catalog") },
        onRequestPickup = pickupClient?.let { { controller.navigate("pickup") } },
        onRequestDelivery = deliveryClient?.let { { controller.navigate("delivery") } },
        onBack = { controller.popBackStack() },
    )
}

/*
 * Builds the navigation destinations for delivery requests, order history (reached in-app or
 * through a deep link) and pickup requests, each composed inside the AnimatedContentScope of its
 * back stack entry. Shared app state arrives as State and MutableState holders, so a destination
 * reads the latest pickup receipt and order-authorization time rather than a copy taken at setup.
 * Each destination draws nothing when the client it depends on is null. Moves between screens go
 * through the shared NavHostController and the route constants below, and tab switches go through
 * selectTab, which is handed autoSelectedTab along with the controller.
 */
/**
 * navigate and popUpTo only find a destination whose registered route equals one of these strings
 * exactly, so renaming one here means renaming its registration too.
 */
private const val CatalogRoute = "catalog"
private const val CartRoute = "cart"
private const val DeliveryRoute = "delivery"
private const val PickupReceiptRoute = "pickupReceipt"
private const val AccountRoute = "account"

/**
 * Delivery request form; on confirmation it calls foreground() on the pickup push controller when
 * one exists, then replaces the form with the route for the new delivery's receipt.
 */
@Composable
private fun deliveryDestination(
    client: DeliveryClient?,
    store: CartStore,
    controller: NavHostController,
    autoSelectedTab: MutableState<String>,
    privacyClient: CustomerPrivacyAuthorizationClient,
    pickupPush: PickupPushController?,
    sessionGeneration: State<Long>,
    animatedScope: AnimatedContentScope,
    entry: NavBackStackEntry,
) = animatedScope.run {
    // A null delivery client ends the lambda early, so this route shows an empty screen.
    val deliveryClient = client ?: return@run
    // Keyed on the generation so the screen is recreated whenever it changes.
    key(generationValue(sessionGeneration)) {
        // nowMillis is handed the same generation as the key; the screen does not read it.
        DeliveryRequestScreen(
            client = deliveryClient,
            store = store,
            onBack = { controller.popBackStack() },
            onOpenMyOrders = {
                selectTab(controller, autoSelectedTab, AccountRoute)
            },
            privacyClient = privacyClient,
            nowMillis = generationValue(sessionGeneration),
            onConfirmed = { receipt ->
                pickupPush?.foreground()
                controller.navigate("deliveries/${receipt.id}") {
                    // inclusive removes the delivery form as well, so Back from the receipt skips
                    // the submitted form. For example, the stack catalog, cart, delivery becomes
                    // catalog, cart, deliveries/42 after confirming receipt 42.
                    popUpTo(DeliveryRoute) { inclusive = true }
                }
            },
        )
    }
}

/**
 * Order history reached by in-app navigation; its callbacks match the deep-link version, and it
 * differs only in passing no deepLinkPublicId.
 */
@Composable
private fun myOrdersDestination(
    client: DeliveryClient?,
    myOrdersClient: MyOrdersClient,
    autoSelectedTab: MutableState<String>,
    controller: NavHostController,
    cartStore: CartStore,
    catalogRepository: CatalogRepository,
    sessionGeneration: State<Long>,
    pickupReceipt: MutableState<PickupReceipt?>,
    animatedScope: AnimatedContentScope,
    entry: NavBackStackEntry,
) = animatedScope.run {
    // The screen talks to myOrdersClient; the delivery client is only checked for presence, so
    // history stays blank whenever it is null.
    if (client == null) return@run
    // Keyed on the generation so the screen is recreated whenever it changes.
    key(generationValue(sessionGeneration)) {
        // Read inside the key block, so the preselected id follows the pickup receipt current at
        // each generation change; with no receipt the screen gets null.
        val autoSelectedPublicId = readReceipt(pickupReceipt)?.publicID
        MyOrdersScreen(
            client = myOrdersClient,
            onBack = {
                selectTab(controller, autoSelectedTab, AccountRoute)
            },
            onOpenPostOrderAuth = {
                controller.navigate(PickupReceiptRoute)
            },
            autoSelectedPublicId = autoSelectedPublicId,
            onOpenCatalog = { selectTab(controller, autoSelectedTab, CatalogRoute) },
            cartStore = cartStore,
            catalogRepository = catalogRepository,
            onOpenCart = { controller.navigate(CartRoute) },
        )
    }
}

/**
 * Same order history screen, opened from a route that carries an order id.
 */
@Composable
private fun myOrdersDeepLinkDestination(
    client: DeliveryClient?,
    myOrdersClient: MyOrdersClient,
    autoSelectedTab: MutableState<String>,
    controller: NavHostController,
    cartStore: CartStore,
    catalogRepository: CatalogRepository,
    sessionGeneration: State<Long>,
    pickupReceipt: MutableState<PickupReceipt?>,
    animatedScope: AnimatedContentScope,
    entry: NavBackStackEntry,
) = animatedScope.run {
    if (client == null) return@run
    // Keyed on the generation so the screen is recreated whenever it changes.
    key(generationValue(sessionGeneration)) {
        val autoSelectedPublicId = readReceipt(pickupReceipt)?.publicID
        // Null when the entry has no arguments or the route omitted publicId, in which case the
        // screen receives the same inputs as the plain orders route.
        val deepLinkPublicId = entry.arguments?.getString("publicId")
        MyOrdersScreen(
            client = myOrdersClient,
            onBack = {
                selectTab(controller, autoSelectedTab, AccountRoute)
            },
            onOpenPostOrderAuth = {
                controller.navigate(PickupReceiptRoute)
            },
            autoSelectedPublicId = autoSelectedPublicId,
            onOpenCatalog = { selectTab(controller, autoSelectedTab, CatalogRoute) },
            deepLinkPublicId = deepLinkPublicId,
            cartStore = cartStore,
            catalogRepository = catalogRepository,
            onOpenCart = { controller.navigate(CartRoute) },
        )
    }
}

/**
 * Pickup request destination. Unlike the other destinations it is not wrapped in key, so a
 * generation change only recomposes the screen with a new sessionGeneration, and state it
 * remembers survives.
 */
@Composable
private fun pickupRequestDestination(
    client: PickupOrderClient?,
    store: CartStore,
    draftStore: PickupRequestDraftStore,
    attemptStore: PickupAttemptStore,
    pickupReceipt: MutableState<PickupReceipt?>,
    controller: NavHostController,
    pickupRecoveryActions: PickupRecoveryActions?,
    privacyClient: CustomerPrivacyAuthorizationClient?,
    appScope: CoroutineScope,
    session: CustomerSession,
    ownedReceipt: MutableState<OwnedPickupReceipt?>,
    pickupRecoveryReceiptStore: PickupRecoveryReceiptStore,
    receiptError: MutableState<Boolean>,
    pickupReceiptStore: PickupReceiptStore,
    deliveryRequestClient: DeliveryClient?,
    pickupPush: PickupPushController?,
    sessionGeneration: State<Long>,
    receiptSaveFailed: MutableState<Boolean>,
    confirmationState: MutableState<PickupOrderConfirmation?>,
    animatedScope: AnimatedContentScope,
    entry: NavBackStackEntry,
) = animatedScope.run {
    // A null pickup client ends the lambda early, so this route shows an empty screen.
    val pickupOrderClient = client ?: return@run
    // hasPickupReceipt is a lambda, so the check reads the receipt holder when the screen asks,
    // not when this destination was composed. The refresh and confirmation callbacks hand work to
    // completedRecovery and onPickupConfirmed. Those functions receive the shared holders, stores
    // and app scope, which the screen itself is never given.
    PickupRequestScreen(
        cart = store,
        client = pickupOrderClient,
        draftStore = draftStore,
        attemptStore = attemptStore,
        hasCurrentReceipt = { readReceipt(pickupReceipt) != null },
        onOpenExistingReceipt = { controller.navigate(PickupReceiptRoute) },
        onBack = { controller.popBackStack() },
        recovery = pickupRecoveryActions,
        sessionGeneration = generationValue(sessionGeneration),
        privacyClient = privacyClient,
        onRecoveryCompleted = {
            appScope.completedRecovery(
                navController = controller,
                customerSession = session,
                receipt = pickupReceipt,
                ownedReceipt = ownedReceipt,
                currentReceiptStore = pickupRecoveryReceiptStore,
                receiptStore = pickupReceiptStore,
                receiptRecoveryFailed = receiptError,
                pushController = pickupPush,
            )
        },
        promotionClient = deliveryRequestClient,
        onConfirmed = { confirmation, fingerprint ->
            onConfirmationResult(
                pickupStore = pickupReceiptStore,
                pushController = pickupPush,
                navController = controller,
                receiptState = pickupReceipt,
                ownedReceiptState = ownedReceipt,
                saveFailedState = receiptSaveFailed,
                confirmationState = confirmationState,
                confirmation = confirmation,
                token = fingerprint,
            )
        },
    )
}

/*
 * Wires the pickup-order flow into navigation routes. A confirmed order becomes a stored receipt
 * and shared state before the app navigates to the confirmation screen, which reads that state
 * back. The recovery route wraps the My Orders column in a recovery entry when recovery actions
 * exist. Its recover callback launches a task that takes an owned receipt from the session or the
 * recovery store and hands it to a resolver. All routes share MutableState holders passed in by
 * the caller, so writes made here are what the screens read on their next composition.
 */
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
    writeFailure(saveFailedState, !saved)
    setReceipt(receiptState, receipt)
    // The newly attached receipt supersedes any owned receipt, so the owned slot is cleared.
    setOwnedReceipt(ownedReceiptState, null)
    // Skipped entirely when no push controller is supplied.
    pushController?.foreground()
    // Every state write happens before navigate. This way the confirmation route, which reads
    // confirmationState, sees this order on its first composition.
    setOrderConfirmation(confirmationState, confirmation)
    navController.navigate("pickupConfirmation")
}

@Composable
private fun AnimatedContentScope.confirmationScreenContent(
    navController: NavHostController,
    tabState: MutableState<String>,
    confirmationState: MutableState<PickupOrderConfirmation?>,
    receiptSaveFailedState: MutableState<Boolean>,
) {
    val confirmation = readConfirmation(confirmationState)
    // Each callback is remembered against the objects it captures, so it is rebuilt only when the
    // controller or tab state changes.
    PickupConfirmationScreen(
        confirmation = confirmation,
        receiptPersistenceFailed = readBooleanState(receiptSaveFailedState),
        onBack = remember(tabState, navController) { { selectTab(navController, tabState, "catalog") } },
        onViewReceipt = remember(navController) { { navController.navigate("pickupReceipt") } },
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
    generationState: State<Long>,
    myOrdersClient: MyOrdersClient,
    cartStore: CartStore,
    cartState: State<CartState>,
    catalogRepository: CatalogRepository,
    receiptState: MutableState<PickupReceipt?>,
    ownedReceiptState: MutableState<OwnedPickupReceipt?>,
) {
    // Each new session generation restarts this route's composition.
    key(currentGeneration(generationState)) {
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
                generation = currentGeneration(generationState),
                onBack = remember(navController) { { navController.popBackStack(); Unit } },
                onCompleted = remember(coroutineScope, session, receiptState, loadingState, recoveryReceiptStore, pickupStore, ownedReceiptState) {
                    {
                        // Recovery runs on the caller's scope rather than inside composition, so
                        // it can outlive this recomposition.
                        coroutineScope.launch {
                            resolveRecoveredReceipt(session, receiptState, loadingState, recoveryReceiptStore, pickupStore, ownedReceiptState)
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
            cartItemCount = cartStateValue(cartState).itemCount,
            onCart = remember(navController) { { navController.navigate("cart") } },
        )
        // autoSelectedPublicId is null whenever no receipt is attached, because of the safe call on the
        // receipt.
        MyOrdersScreen(
            client = myOrdersClient,
            onBack = remember(tabState, navController) { { selectTab(navController, tabState, "account") } },
            onOpenPostOrderAuth = remember(navController) { { navController.navigate("pickupReceipt") } },
            autoSelectedPublicId = readReceipt(receiptState)?.publicID,
            onOpenCatalog = remember(tabState, navController) { { selectTab(navController, tabState, "catalog") } },
            cartStore = cartStore,
            catalogRepository = catalogRepository,
            onOpenCart = remember(navController) { { navController.navigate("cart") } },
        )
    }
}

private fun resolveRecoveredReceipt(
    session: CustomerSession,
    receiptState: MutableState<PickupReceipt?>,
    loadingState: MutableState<Boolean>,
    recoveryReceiptStore: PickupRecoveryReceiptStore,
    pickupStore: PickupReceiptStore,
    ownedReceiptState: MutableState<OwnedPickupReceipt?>,
) {
    // The recovery store gives the owned receipt of the current session. If there is none, the task
    // returns without touching loading, receipt or owned-receipt state.
    val owned = recoveryReceiptStore.current() ?: return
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

/*
 * Builds the pickup route: it reads caller-owned receipt, ownership, generation and cart state and
 * renders a receipt screen, with an optional deliveries link and a save-error notice. Receipt
 * changes go one of two ways: to a recovery-store task launched on the given scope, or to a direct
 * save. When recovery actions exist, the content is wrapped in a recovery entry whose onRecovered
 * launches a recovery task. The callbacks write back into the shared state holders rather than
 * returning results.
 */
/**
 * Nullable collaborators switch features off: a null deliveryClient hides the deliveries link, a
 * null pickupRecovery skips the recovery wrapper, and a null pickupRecoveryStore forces the
 * direct-save path.
 */
@Composable
private fun PickupRoute(
    navController: NavHostController,
    scope: CoroutineScope,
    session: CustomerSession,
    selectedTab: MutableState<String>,
    pickupRecovery: PickupRecoveryActions?,
    pickupRecoveryStore: PickupRecoveryReceiptStore?,
    pickupReceipt: MutableState<PickupReceipt?>,
    ownedPickupReceipt: MutableState<OwnedPickupReceipt?>,
    receiptError: MutableState<Boolean>,
    deliveryClient: DeliveryClient?,
    pickupTrackingClient: PickupTrackingClient?,
    pickupReceiptStore: PickupReceiptStore,
    pickupPush: PickupPushController?,
    pickupGeneration: State<Long>,
    cart: State<CartState>,
) {
    // Held as a lambda so the same content can either be handed to the recovery entry or invoked
    // directly at the end.
    val pickupContent: @Composable () -> Unit = {
        Column(modifier = Modifier.fillMaxSize()) {
            if (deliveryClient != null) {
                TextButton(onClick = { navController.navigate("deliveries") }) {
                    Text("Ver entregas")
                }
            }
            if (readFailure(state = receiptError)) {
                CommerceNotice(
                    "Comprobante guardado",
                    "No pudimos leer o actualizar el comprobante de forma segura. Vuelve a intentarlo; no hemos borrado sus datos.",
                    true,
                )
            }
            // Restart the receipt screen whenever the session generation or the owned attempt changes.
            key(currentGeneration(state = pickupGeneration), readOwnedReceipt(state = ownedPickupReceipt)?.attemptKey) {
                val owned = readOwnedReceipt(state = ownedPickupReceipt)
                PickupReceiptScreen(
                    // An owned receipt from an older generation must not show the stored receipt.
                    receipt = readReceipt(state = pickupReceipt)
                        .takeUnless {
                            // For example, owned.generation 3 with current generation 4 passes
                            // null. Matching generations, or no owned receipt, pass the stored
                            // receipt through.
                            owned != null && owned.generation != currentGeneration(state = pickupGeneration)
                        },
                    trackingClient = pickupTrackingClient.takeUnless {
                        // Tracking is withheld only when an owned receipt exists and recovery is
                        // absent or not enabled. With no owned receipt the client passes
                        // unchanged, even if it is null.
                        owned != null && pickupRecovery?.enabled != true
                    },
                    root = true,
                    onUpdated = { updatedReceipt ->
                        val store = pickupRecoveryStore
                        if (owned != null && store != null) {
                            // Owned receipts with a recovery store are updated asynchronously. The
                            // owned value captured inside this key block is passed in, so the task
                            // targets the attempt that was composed.
                            scope.launch { saveReceiptAndReload(store, owned, updatedReceipt, session, receiptError, pickupReceipt, ownedPickupReceipt, pickupReceiptStore) }
                        } else if (session.generation.value == currentGeneration(state = pickupGeneration)) {
                            // This branch is reached only without an owned receipt or a recovery
                            // store, and only while the session generation still matches the
                            // route's generation. Otherwise the update is dropped without saving.
                            pickupReceiptStore.save(receipt = updatedReceipt,)
                            // The state is written after the store save, so the screen shows the
                            // receipt that was just saved.
                            setReceipt(state = pickupReceipt, receipt = updatedReceipt)
                            pickupPush?.foreground()
                        }
                    },
                    onClear = {
                        if (owned == null) pickupReceiptStore.clear()
                        setReceipt(state = pickupReceipt, receipt = null)
                    },
                    onBack = { selectTab(navController, selectedTab, "home") },
                    onShop = { selectTab(navController, selectedTab, "catalog") },
                    itemCount = cartStateValue(state = cart).itemCount,
                    onCart = { navController.navigate("cart") },
                )
            }
        }
    }
    // The recovery entry receives the current generation and the content lambda. Its onRecovered
    // launches the recovery task against the same shared state holders.
    if (pickupRecovery != null) {
        PickupRecoveryEntry(
            actions = pickupRecovery,
            generation = currentGeneration(state = pickupGeneration),
            onBack = { navController.popBackStack() },
            onCompleted = {
                scope.launch { refreshSessionAndLoadReceipt(session, pickupReceipt, ownedPickupReceipt, pickupRecoveryStore, pickupReceiptStore, receiptError) }
            },
            content = pickupContent,
        )
    } else {
        pickupContent()
    }
}

/*
 * Builds the customer identity destination by handing session, clients and controllers to
 * CustomerIdentityScreen and turning its callbacks into navigation: back pops the stack, while
 * orders, cart and addresses push their routes. The sign-out callback runs in a set order: it
 * suspends push, clears the receipt store, then nulls the shared receipt state. The remaining
 * private helpers only read a State or write a MutableState, so each screen-state access goes
 * through one named call.
 */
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
    pickupReceipt = readReceipt(pickupReceipt),
    // The addresses entry only exists when delivery is available.
    onOpenAddresses = if (deliveryClient != null) {
        { navController.navigate("addresses") }
    } else {
        // With no delivery client, null is passed instead of a lambda, so the screen gets no
        // addresses action at all.
        null
    },
    onOpenOrders = { navController.navigate("orders") },
    onOpenReceipt = { navController.navigate("pickupReceipt") },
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
 * Returns the current Long unchanged; it is read the same way as currentGeneration.
 */
private fun generationValue(state: State<Long>): Long = state.value

private fun currentGeneration(state: State<Long>): Long = state.value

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
