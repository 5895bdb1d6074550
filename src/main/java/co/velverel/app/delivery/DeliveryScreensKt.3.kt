/*
 * Renders one delivery receipt as a card and loads the user's delivery history page by page into
 * Compose state. The card takes everything it shows from a single DeliveryReceipt. The history
 * helpers start a coroutine that asks the client for the page after the stored cursor, appends its
 * orders and stores the next cursor, so each call continues where the previous one stopped. The
 * loadingMore flag keeps a second fetch from starting while one is running.
 */
package co.velverel.app.delivery

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import co.velverel.app.orders.OrderProgressView
import co.velverel.app.orders.orderProgress
import co.velverel.app.pickup.ui.pickupDateText
import co.velverel.app.promotions.PromotionSummary
import co.velverel.app.ui.design.CheckoutAmountRow
import co.velverel.app.ui.design.CheckoutProductRow
import co.velverel.app.ui.design.CommerceCard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable fun DeliveryOrderCard(order: DeliveryReceipt) {
  CommerceCard { Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
    Text(deliveryStatus(order.status), style = MaterialTheme.typography.headlineSmall)
    // The service-hours card appears only when the receipt carries service hours.
    order.serviceHours?.let { DeliveryServiceHoursCard(it, true) }
    Text(order.id, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
    OrderProgressView(orderProgress(order.status, true))
    order.updatedAt?.let { Text("Última actualización: " + pickupDateText(it), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall) }
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    Text(order.address, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    order.items.forEach { item -> CheckoutProductRow(item.name, item.presentation, item.quantity, item.unitPrice, item.imageUrl) }
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    // A promotion summary already includes the breakdown of amounts.
    val promotion = order.promotion
    // When there is a promotion, the three amount rows are left out so the amounts are not shown
    // twice.
    if (promotion != null) PromotionSummary(promotion, true) else {
      CheckoutAmountRow("Productos", order.products, false)
      CheckoutAmountRow("Envío", order.fee, false)
      CheckoutAmountRow("Total", order.total, true)
    }
    // Only the value "laureles" shows as Laureles. Any other non-null location shows as Itagüí.
    order.location?.let { Text("Sede: ${if (it == "laureles") "Laureles" else "Itagüí"}", style = MaterialTheme.typography.bodyMedium) }
    DeliveryPaymentCard(order.payment, order.status, order.expiresAt, order.total, order.paymentQRURL)
    // Cash reminder for orders on the way that are not paid by transfer.
    if (order.status == "in_transit" && order.payment?.method != "manual_transfer") Text("Ten listo el efectivo para recibirlo.", style = MaterialTheme.typography.bodyMedium)
  } }
}

private fun launchDeliveryHistory(scope: CoroutineScope, client: DeliveryClient, accessToken: String, loading: MutableState<Boolean>, loadingMore: MutableState<Boolean>, receipts: MutableState<List<DeliveryReceipt>>, cursor: MutableState<String?>, message: MutableState<String?>) {
  scope.launch { loadDeliveryHistory(client, accessToken, loading, loadingMore, receipts, cursor, message) }
}

private suspend fun loadDeliveryHistory(client: DeliveryClient, accessToken: String, loading: MutableState<Boolean>, loadingMore: MutableState<Boolean>, receipts: MutableState<List<DeliveryReceipt>>, cursor: MutableState<String?>, message: MutableState<String?>) {
  // A blank token or a fetch already in progress makes this return without touching any state.
  if (accessToken.isBlank() || loadingMore.value) return
  loadingMore.value = true
  message.value = null
  // The list and the cursor change only after listOrders returns. For example, 20 receipts plus a
  // page of 10 gives 30. A failure leaves both unchanged and only sets the message.
  runCatching { val page = client.listOrders(accessToken, cursor.value); receipts.value = receipts.value + page.orders; cursor.value = page.nextCursor }.onFailure { message.value = "No pudimos cargar tus pedidos." }
  // Both flags are cleared on success and on failure alike.
  loading.value = false
  loadingMore.value = false
}

/**
 * Runs the same appending loader with the current list and cursor.
 */
private fun launchDeliveryHistoryReload(scope: CoroutineScope, client: DeliveryClient, accessToken: String, loading: MutableState<Boolean>, loadingMore: MutableState<Boolean>, receipts: MutableState<List<DeliveryReceipt>>, cursor: MutableState<String?>, message: MutableState<String?>) {
  scope.launch { loadDeliveryHistory(client, accessToken, loading, loadingMore, receipts, cursor, message) }
}
