/*
 * Builds the navigation destinations for delivery requests, order history (reached in-app or
 * through a deep link) and pickup requests, each composed inside the AnimatedContentScope of its
 * back stack entry. Shared app state arrives as State and MutableState holders, so a destination
 * reads the latest pickup receipt and order-authorization time rather than a copy taken at setup.
 * Each destination draws nothing when the client it depends on is null. Moves between screens go
 * through the shared NavHostController and the route constants below, and tab switches go through
 * selectTab, which is handed autoSelectedTab along with the controller.
 */
package co.velverel.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import co.velverel.app.cart.CartStore
import co.velverel.app.catalog.model.CatalogRepository
import co.velverel.app.delivery.DeliveryClient
import co.velverel.app.delivery.DeliveryRequestScreen
import co.velverel.app.identity.CustomerPrivacyAuthorizationClient
import co.velverel.app.identity.CustomerSession
import co.velverel.app.notifications.PickupPushController
import co.velverel.app.orders.MyOrdersClient
import co.velverel.app.orders.MyOrdersScreen
import co.velverel.app.pickup.PickupAttemptStore
import co.velverel.app.pickup.PickupOrderClient
import co.velverel.app.pickup.PickupReceipt
import co.velverel.app.pickup.PickupReceiptStore
import co.velverel.app.pickup.PickupRecoveryActions
import co.velverel.app.pickup.PickupRecoveryReceiptStore
import co.velverel.app.pickup.PickupRequestDraftStore
import co.velverel.app.pickup.ui.PickupRequestScreen
import kotlinx.coroutines.CoroutineScope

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
    orderAuthNow: State<Long>,
    animatedScope: AnimatedContentScope,
    entry: NavBackStackEntry,
) = animatedScope.run {
    // A null delivery client ends the lambda early, so this route shows an empty screen.
    val deliveryClient = client ?: return@run
    // Keyed on the timer value so the screen is recreated whenever it changes.
    key(currentTimer(orderAuthNow)) {
        // nowMillis comes from the same timer value as the key, so each new value builds a fresh
        // screen that starts with that time.
        DeliveryRequestScreen(
            client = deliveryClient,
            store = store,
            onBack = { controller.popBackStack() },
            onOpenMyOrders = {
                selectTab(controller, autoSelectedTab, AccountRoute)
            },
            privacyClient = privacyClient,
            nowMillis = currentTimer(orderAuthNow),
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
    orderAuthNow: State<Long>,
    pickupReceipt: MutableState<PickupReceipt?>,
    animatedScope: AnimatedContentScope,
    entry: NavBackStackEntry,
) = animatedScope.run {
    // The screen talks to myOrdersClient; the delivery client is only checked for presence, so
    // history stays blank whenever it is null.
    if (client == null) return@run
    // Keyed on the timer value so the screen is recreated whenever it changes.
    key(currentTimer(orderAuthNow)) {
        // Read inside the key block, so the preselected id follows the pickup receipt current at
        // each timer change; with no receipt the screen gets null.
        val autoSelectedPublicId = currentPickupReceipt(pickupReceipt)?.publicID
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
    orderAuthNow: State<Long>,
    pickupReceipt: MutableState<PickupReceipt?>,
    animatedScope: AnimatedContentScope,
    entry: NavBackStackEntry,
) = animatedScope.run {
    if (client == null) return@run
    // Keyed on the timer value so the screen is recreated whenever it changes.
    key(currentTimer(orderAuthNow)) {
        val autoSelectedPublicId = currentPickupReceipt(pickupReceipt)?.publicID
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
 * Pickup request destination. Unlike the other destinations it is not wrapped in key, so a timer
 * change only recomposes the screen with a new nowMillis, and state it remembers survives.
 */
@Composable
private fun pickupRequestDestination(
    client: PickupOrderClient?,
    store: CartStore,
    draftStore: PickupRequestDraftStore,
    attemptStore: PickupAttemptStore,
    pickupReceipt: MutableState<PickupReceipt?>,
    controller: NavHostController,
    pickupRecoveryActions: PickupRecoveryActions,
    privacyClient: CustomerPrivacyAuthorizationClient,
    appScope: CoroutineScope,
    session: CustomerSession,
    activeRecovery: MutableState<PickupOrderRecovery?>,
    pickupRecoveryReceiptStore: PickupRecoveryReceiptStore,
    pickupRecoveryLoading: MutableState<Boolean>,
    pickupReceiptStore: PickupReceiptStore,
    deliveryRequestClient: DeliveryClient,
    pickupPush: PickupPushController?,
    orderAuthNow: State<Long>,
    pendingDateISO: MutableState<String?>,
    pendingSlot: MutableState<TimeSlot?>,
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
        cartStore = store,
        client = pickupOrderClient,
        draftStore = draftStore,
        attemptStore = attemptStore,
        hasPickupReceipt = { currentPickupReceipt(pickupReceipt) != null },
        onOpenPostOrderAuth = { controller.navigate(PickupReceiptRoute) },
        onBack = { controller.popBackStack() },
        recoveryActions = pickupRecoveryActions,
        nowMillis = currentTimer(orderAuthNow),
        privacyClient = privacyClient,
        onRefreshRecovery = {
            completedRecovery(
                appScope = appScope,
                controller = controller,
                session = session,
                pickupReceipt = pickupReceipt,
                activeRecovery = activeRecovery,
                pickupRecoveryReceiptStore = pickupRecoveryReceiptStore,
                pickupReceiptStore = pickupReceiptStore,
                pickupRecoveryLoading = pickupRecoveryLoading,
            )
        },
        deliveryClient = deliveryRequestClient,
        onConfirmed = { confirmation, fingerprint ->
            onPickupConfirmed(
                pickupReceiptStore = pickupReceiptStore,
                pickupPush = pickupPush,
                controller = controller,
                pickupReceipt = pickupReceipt,
                activeRecovery = activeRecovery,
                pendingDateISO = pendingDateISO,
                pendingSlot = pendingSlot,
                confirmation = confirmation,
                normalizedFingerprint = fingerprint,
            )
        },
    )
}
