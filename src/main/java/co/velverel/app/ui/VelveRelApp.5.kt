/*
 * Registers Compose navigation destinations for the catalog, product detail and cart screens,
 * turning each screen's callbacks into NavHostController routes such as "product/{id}", "cart",
 * "pickup" and "delivery". Two catalog builders both register the same "catalog" route string: one
 * adds an update card header and bottom bar, the other starts pickup recovery in a coroutine. The
 * MutableState holders passed in belong to the caller and are changed from inside the click
 * callbacks.
 */
package co.velverel.app.ui

import androidx.compose.runtime.MutableState
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import co.velverel.app.cart.CartStore
import co.velverel.app.cart.ui.CartScreen
import co.velverel.app.catalog.model.CatalogRepository
import co.velverel.app.catalog.ui.CatalogRoute
import co.velverel.app.catalog.ui.ProductDetailRoute
import co.velverel.app.delivery.DeliveryClient
import co.velverel.app.identity.CustomerSession
import co.velverel.app.pickup.PickupOrderClient
import co.velverel.app.pickup.PickupReceiptStore
import co.velverel.app.pickup.PickupRecoveryReceiptStore
import co.velverel.app.updates.AppUpdateCard
import co.velverel.app.updates.AppUpdateController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    composable("catalog") {
        // The product click builds "product/$it", which has to keep matching the
        // "product/{productId}" pattern registered in productDetailEntry, or the navigate call
        // will find no destination.
        CatalogRoute(
            repository = repository,
            cartStore = cartStore,
            onProductClick = { controller.navigate("product/$it") },
            onCartClick = { controller.navigate("cart") },
            onPickupReceiptClick = { selectTab(controller, selectedTab, "pickupReceipt") },
            onAccountClick = { selectTab(controller, selectedTab, "account") },
            showBottomBar = true,
            onSelectTab = { selectTab(controller, selectedTab, "catalog") },
            header = {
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
    recoveryState: MutableState<PickupRecoveryState>,
    recoveryReceiptStore: PickupRecoveryReceiptStore,
    receiptState: MutableState<PickupReceiptState>,
    receiptStore: PickupReceiptStore,
) {
    composable("catalog") {
        // A pickup receipt click starts recovery work instead of switching tabs, passing the
        // session, stores and state holders through to launchPickupRecovery.
        CatalogRoute(
            repository = repository,
            cartStore = cartStore,
            onProductClick = { controller.navigate("product/$it") },
            onCartClick = { controller.navigate("cart") },
            onPickupReceiptClick = {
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
            onAccountClick = { controller.navigate("account") },
        )
    }
}

private fun launchPickupRecovery(
    scope: CoroutineScope,
    controller: NavHostController,
    session: CustomerSession,
    selectedTab: MutableState<String>,
    recoveryState: MutableState<PickupRecoveryState>,
    recoveryReceiptStore: PickupRecoveryReceiptStore,
    receiptState: MutableState<PickupReceiptState>,
    receiptStore: PickupReceiptStore,
) {
    // Launches the block from pickupRecoveryBlock on the given scope and returns at once, so the
    // click handler never waits; the work lives only as long as that scope.
    scope.launch(block = pickupRecoveryBlock(controller, session, selectedTab, recoveryState, recoveryReceiptStore, receiptState, receiptStore))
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
        cartStore = cartStore,
        onBackClick = { controller.popBackStack() },
        onCartClick = { controller.navigate("cart") },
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
        cartStore = cartStore,
        onBrowseClick = { selectTab(controller, selectedTab, "catalog") },
        onStartPickupCheckout = pickupClient?.let { { controller.navigate("pickup") } },
        onStartDeliveryCheckout = deliveryClient?.let { { controller.navigate("delivery") } },
        onBackClick = { controller.popBackStack() },
    )
}
