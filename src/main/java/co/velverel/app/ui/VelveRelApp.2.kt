package co.velverel.app.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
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
import co.velverel.app.pickup.PickupAttemptStore
import co.velverel.app.pickup.PickupOrderClient
import co.velverel.app.pickup.PickupReceiptStore
import co.velverel.app.pickup.PickupRecoveryActions
import co.velverel.app.pickup.PickupRecoveryReceiptStore
import co.velverel.app.pickup.PickupRequestDraftStore
import co.velverel.app.pickup.PickupTrackingClient
import co.velverel.app.ui.theme.VelveRelTheme
import co.velverel.app.updates.AppUpdateController
import kotlinx.coroutines.flow.StateFlow

// Root app composable: wraps the app content in the theme.
@Composable
fun VelveRelApp(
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
    recoveryReceiptStore: PickupRecoveryReceiptStore? = null,
    darkTheme: Boolean = isSystemInDarkTheme(),
    push: PickupPushController? = null,
    pendingPush: StateFlow<PickupPushTarget?>? = null,
    onPushHandled: () -> Unit = {},
    updates: AppUpdateController? = null,
    ordersClient: MyOrdersClient? = null,
    delivery: DeliveryClient? = null,
    pendingDelivery: StateFlow<DeliveryPushTarget?>? = null,
    onDeliveryHandled: () -> Unit = {}
) { VelveRelTheme(darkTheme) { velveRelAppLambda2(cart,repository,customerSession,recoveryReceiptStore,pickupReceiptStore,push,pendingPush,pickupTrackingClient,onPushHandled,pendingDelivery,delivery,onDeliveryHandled,updates,pickupClient,customerPrivacyClient,ordersClient,pickupDraftStore,pickupAttemptStore,recoveryActions,customerAuthEnabled,customerOAuthCoordinator,customerPickupHistoryClient,customerPrivacyRequestClient)
} }
