/*
 * Maps the current navigation route to the tab that should show as selected.
 */
package co.velverel.app.ui

import androidx.compose.runtime.MutableState

internal fun syncSelectedTab(
    route: String?,
    selectedTabState: MutableState<String>
) {
    // Null and unlisted routes leave the tab unchanged. For example, "deliveries/7" selects
    // pickupReceipt, and "cart" selects catalog.
    when (route) {
        "home", "catalog", "account", "pickupReceipt" -> selectedTabState.value = checkNotNull(route)
        "orders" -> selectedTabState.value = "pickupReceipt"
        else -> {
            if (route?.startsWith("deliveries") == true) {
                selectedTabState.value = "pickupReceipt"
            } else if (route == "delivery" || route == "cart" || route == "pickup") {
                selectedTabState.value = "catalog"
            }
        }
    }
}
