/*
 * Drives CartScreen in a Compose test rule with a two-line cart and checks the shown subtotal
 * after plus, minus and remove taps. The store is started and filled under runBlocking before
 * setContent, so the screen opens on a filled cart. awaitSubtotal formats the expected amount as
 * es-CO currency with no decimals. It then waits up to ten seconds until exactly the given number
 * of nodes show that text.
 */
package co.velverel.app.cart.ui

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import co.velverel.app.BuildConfig
import co.velverel.app.cart.CartAddSnapshot
import co.velverel.app.cart.CartStore
import co.velverel.app.cart.RemoteCartRevalidator
import co.velverel.app.cart.SharedPreferencesCartPersistence
import co.velverel.app.network.RpcTransport
import co.velverel.stubs.StubServer
import java.net.URI
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CartScreenTest {
    @get:Rule val rule = createComposeRule()
    private val server = StubServer(0).start()

    @After
    fun stop() = server.stop()

    // Waits until the amount shows on `count` nodes (a line's unit price may equal the subtotal).
    private fun awaitSubtotal(cop: Long, count: Int = 1) {
        val text = NumberFormat.getCurrencyInstance(Locale.forLanguageTag("es-CO")).apply { maximumFractionDigits = 0 }.format(cop)
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().size == count }
    }

    @Test
    fun plusMinusRemoveAndSubtotal() {
        val base = URI(server.baseUrl)
        // The revalidator points at the StubServer, so line prices come back through the same path
        // the app uses.
        val cart = CartStore(SharedPreferencesCartPersistence(RuntimeEnvironment.getApplication()), RemoteCartRevalidator(base, RpcTransport(base, BuildConfig.SUPABASE_PUBLISHABLE_KEY)))
        runBlocking {
            cart.start()
            cart.add(CartAddSnapshot("b0000000-0000-4000-8000-000007000001", "Pelota de Caucho", "1 unidad", 15000, null, false))
            cart.add(CartAddSnapshot("b0000000-0000-4000-8000-000001000001", "Croquetas", "Pollo · 2 kg", 52000, null, false))
        }
        rule.setContent { CartScreen(cart, onContinueShopping = {}, onRequestPickup = {}) }
        // 15000 + 52000 = 67000.
        awaitSubtotal(67000)
        rule.onNodeWithContentDescription("Aumentar Pelota de Caucho").performScrollTo().performClick()
        // One more ball: 2 × 15000 + 52000 = 82000.
        awaitSubtotal(82000)
        // One ball fewer brings the subtotal back to 67000.
        rule.onNodeWithContentDescription("Reducir Pelota de Caucho").performScrollTo().performClick()
        awaitSubtotal(67000)
        rule.onNodeWithContentDescription("Eliminar Pelota de Caucho").performScrollTo().performClick()
        // Only the 52000 line remains, so that amount is shown as both its price and the subtotal,
        // which is why count is 2.
        awaitSubtotal(52000, count = 2)
    }
}
