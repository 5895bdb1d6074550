/*
 * Opens a delivery's screen for a delivery push when the pickup push controller accepts it, and
 * marks the push handled either way.
 */
package co.velverel.app.ui

import androidx.navigation.NavHostController
import co.velverel.app.delivery.DeliveryClient
import co.velverel.app.delivery.DeliveryPushTarget
import co.velverel.app.notifications.PickupPushController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun handleDeliveryPush(
    deliveryTarget: DeliveryPushTarget?,
    delivery: DeliveryClient?,
    navController: NavHostController,
    onDeliveryHandled: () -> Unit,
    push: PickupPushController?
) {
    // A null target returns without calling onDeliveryHandled. A missing delivery client marks the
    // push handled without navigating.
    val target = deliveryTarget ?: return
    if (delivery == null) {
        onDeliveryHandled()
        return
    }
    val accepted = withContext(Dispatchers.IO) {
        // With no controller, the push is never accepted. An accepted publicId "abc" opens the
        // route deliveries/abc.
        push != null && push.acceptsDelivery(target)
    }
    if (accepted) {
        navController.navigate("deliveries/" + target.publicId) {
            launchSingleTop = true
            popUpTo("home")
        }
    }
    onDeliveryHandled()
}
