/*
 * Renders MyOrdersScreen with the Compose test rule against a SignedInShop and uses it as a
 * customer would: paging the list, opening an order, sending after-sales and cancellation
 * requests, and reading payment state. Each test seeds orders with shop.order before show(), so
 * the screen's first load already sees them. Public ids come from "LD-%032X", so order 11 becomes
 * LD- followed by thirty zeros and 0B.
 */
package co.velverel.app.orders

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import co.velverel.app.catalog.data.RemoteCatalogRepository
import co.velverel.app.network.RpcTransport
import java.net.URI
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MyOrdersScreenTest {
    @get:Rule val rule = createComposeRule()
    private val shop = SignedInShop()

    @After
    fun stop() = shop.stop()

    /**
     * Polls for up to ten seconds until some node shows exactly this text.
     */
    private fun await(text: String) = rule.waitUntil(10_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun show() {
        // cart() is a suspending function, so the cart is built with runBlocking before the
        // content is set.
        val cart = runBlocking { shop.cart() }
        val base = URI(shop.server.baseUrl)
        rule.setContent {
            // Only the orders client, the cart and the catalog repository are real here; the other
            // arguments are empty callbacks or null.
            MyOrdersScreen(MyOrdersClient(shop.config, shop.session), {}, {}, null, {}, null, cart, RemoteCatalogRepository(base, RpcTransport(base, shop.config.publishableKey)), {})
        }
    }

    /**
     * Scrolls the chosen match into view before clicking, because entries further down the list
     * may be off screen.
     */
    private fun click(text: String, index: Int = 0) = rule.onAllNodesWithText(text)[index].performScrollTo().performClick()

    @Test
    fun listPagesAndOpensAnOrderWithItsProgress() {
        (1..11).forEach { shop.order(it, "reserved") }
        show()
        // Eleven orders exist but only the newest ten are shown first, so order 11 appears and
        // order 1 is absent until more are requested.
        await("LD-%032X".format(11))
        rule.onNodeWithText("LD-%032X".format(1)).assertDoesNotExist()
        rule.onNodeWithText("Ver más pedidos").performScrollTo().performClick()
        await("LD-%032X".format(1))
        rule.onAllNodesWithText("Ver pedido")[0].performScrollTo().performClick()
        // A reserved order shows its progress text and offers a cancellation request.
        await("Productos reservados. Prepararemos tu pedido.")
        rule.onNodeWithText("Solicitar cancelación").assertExists()
    }

    @Test
    fun afterSalesAndCancellationRequestsAreSentFromTheOrder() {
        shop.order(1, "delivered"); shop.order(2, "reserved")
        show()
        await("LD-%032X".format(1))
        // The list is newest first, so index 1 is order 1, the delivered one.
        click("Ver pedido", 1)
        click("Solicitar cambio o devolución")
        click("Seleccionar")
        rule.onNodeWithText("Motivo").performTextInput("Llegó roto")
        click("Enviar solicitud")
        rule.onNodeWithText("Confirmar").performClick()
        await("Solicitud en revisión")
        click("Ver pedido")
        click("Solicitar cancelación")
        rule.onNodeWithText("Motivo de la cancelación").performTextInput("Ya no lo necesito")
        click("Enviar solicitud")
        // The second node with this text only exists after the first click, and pressing it sends
        // the request.
        rule.onAllNodesWithText("Enviar solicitud")[1].performClick()
        await("Cancelación en revisión")
        val orders = runBlocking { MyOrdersClient(shop.config, shop.session).load() }.data
        // Newest first again: orders[0] is the reserved order 2 with the cancellation, and
        // orders[1] is the delivered order 1 with the after-sales request.
        assertEquals(listOf("pending", "pending"), listOf(orders[0].cancellation?.status, orders[1].afterSales.single().status))
    }

    @Test
    fun aRefusedCancellationSaysTheOrderChanged() {
        val order = shop.order(1, "reserved")
        show()
        await("LD-%032X".format(1))
        click("Ver pedido")
        click("Solicitar cancelación")
        rule.onNodeWithText("Motivo de la cancelación").performTextInput("Ya no lo necesito")
        // The stored order moves to preparing while the form is open, so the request is refused
        // and the screen shows the new state along with the changed-order message.
        order.fields["status"] = JsonPrimitive("preparing")
        click("Enviar solicitud")
        rule.onAllNodesWithText("Enviar solicitud")[1].performClick()
        await("Estamos preparando tus productos.")
        rule.onNodeWithText("El pedido cambió. Actualiza su estado antes de continuar.").assertExists()
    }

    @Test
    fun aVerifiedTransferStaysVerifiedAfterTheReservationLapses() {
        // The order has an expiresAt and a verified manual transfer, and the verified-payment text
        // is expected despite that expiry.
        shop.order(1, "preparing").fields += mapOf(
            "expiresAt" to JsonPrimitive("2026-01-01T00:00:00Z"),
            "payment" to Json.parseToJsonElement("""{"method":"manual_transfer","status":"verified","receivedCop":60000,"refundedCop":0,"canPay":false,"instructions":null}"""),
        )
        show()
        await("LD-%032X".format(1))
        click("Ver pedido")
        await("Pago verificado. No debes pagar en efectivo al recibir.")
    }
}
