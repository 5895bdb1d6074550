package co.velverel.app.orders

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import co.velverel.app.catalog.data.RemoteCatalogRepository
import co.velverel.app.network.RpcTransport
import co.velverel.stubs.LinuxFilesStandIn
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [LinuxFilesStandIn::class])
class MyOrdersScreenTest {
    @get:Rule val rule = createComposeRule()
    private val shop = SignedInShop()

    @After
    fun stop() = shop.stop()

    private fun await(text: String) = rule.waitUntil(10_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun listPagesAndOpensAnOrderWithItsProgress() {
        (1..11).forEach { shop.order(it, "reserved") }
        val cart = runBlocking { shop.cart() }
        val base = URI(shop.server.baseUrl)
        rule.setContent {
            MyOrdersScreen(MyOrdersClient(shop.config, shop.session), {}, {}, null, {}, null, cart, RemoteCatalogRepository(base, RpcTransport(base, shop.config.publishableKey)), {})
        }
        await("LD-%032X".format(11))
        rule.onNodeWithText("LD-%032X".format(1)).assertDoesNotExist()
        rule.onNodeWithText("Ver más pedidos").performScrollTo().performClick()
        await("LD-%032X".format(1))
        rule.onAllNodesWithText("Ver pedido")[0].performScrollTo().performClick()
        await("Productos reservados. Prepararemos tu pedido.")
        rule.onNodeWithText("Solicitar cancelación").assertExists()
    }
}
