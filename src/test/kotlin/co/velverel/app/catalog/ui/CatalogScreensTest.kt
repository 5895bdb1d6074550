/*
 * Renders CatalogRoute and ProductDetailRoute with a real repository against a StubServer, plus a
 * started CartStore on shared preferences. The catalog test checks the first-page summary, then
 * loads more and waits until a second-page product can be scrolled to. The detail test picks one
 * variant and checks that add-to-cart puts exactly that variant in the cart. await matches by
 * substring and waits up to ten seconds.
 */
package co.velverel.app.catalog.ui

import android.app.Application
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import co.velverel.app.BuildConfig
import co.velverel.app.cart.CartStore
import co.velverel.app.cart.SharedPreferencesCartPersistence
import co.velverel.app.catalog.data.RemoteCatalogRepository
import co.velverel.app.network.RpcTransport
import co.velverel.stubs.StubServer
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CatalogScreensTest {
    @get:Rule val rule = createComposeRule()
    private val server = StubServer(0).start()
    private val base = URI(server.baseUrl)
    private val repository = RemoteCatalogRepository(base, RpcTransport(base, BuildConfig.SUPABASE_PUBLISHABLE_KEY))
    /**
     * start() runs under runBlocking when the test instance is built, before any content is set.
     */
    private val cart = CartStore(SharedPreferencesCartPersistence(RuntimeEnvironment.getApplication())).apply { runBlocking { start() } }

    @After
    fun stop() = server.stop()

    private fun await(text: String) = rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun catalogShowsProductsAndLoadsTheSecondPage() {
        rule.setContent { CatalogRoute(repository, cart, onProduct = {}, onCart = {}, onPickupReceipt = {}) }
        await("24 productos · hay más")
        // The load-more control sits at the end of the list, so it is scrolled into view before
        // its text is clicked.
        rule.onNodeWithTag("catalog-list").performScrollToNode(hasTestTag("load-more"))
        rule.onNodeWithText("Cargar más productos").performClick()
        // "Snack Cremoso Gato" is the 27th product, on the second page.
        rule.waitUntil(10_000) { runCatching { rule.onNodeWithTag("catalog-list").performScrollToNode(hasText("Snack Cremoso Gato")) }.isSuccess }
    }

    @Test
    fun productDetailAddsTheChosenVariantToTheCart() {
        rule.setContent { ProductDetailRoute("a0000000-0000-4000-8000-000000000001", repository, cart, onBack = {}, onCart = {}) }
        await("Croquetas Adulto Raza Mediana")
        // Choosing this variant before adding is why the cart line carries the variant id checked
        // below.
        rule.onNodeWithText("Pollo · 8 kg", substring = true).performScrollTo().performClick()
        rule.onNodeWithTag("add-to-cart").performScrollTo().performClick()
        await("Agregado al carrito · 1 productos")
        assertEquals(listOf("b0000000-0000-4000-8000-000001000002"), cart.state.value.cart!!.lines.map { it.variantID })
    }
}
