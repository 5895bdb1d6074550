/*
 * Drives the delivery request form end to end in Compose against a SignedInShop. The steps are
 * address, origin location, map tap for coverage, recipient, promotion code and submit. A
 * remembered receipt state swaps DeliveryRequestScreen for DeliveryCreatedScreen once the form
 * reports the created receipt. After the confirmation shows, the test reads history through the
 * same DeliveryClient to check the saved order.
 */
package co.velverel.app.delivery

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import co.velverel.app.identity.CustomerPrivacyAuthorizationClient
import co.velverel.app.orders.SignedInShop
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeliveryScreensTest {
    @get:Rule val rule = createComposeRule()
    private val shop = SignedInShop()

    @After
    fun stop() = shop.stop()

    private fun await(text: String) = rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun checkoutPointRecipientPromotionSubmitAndConfirmation() {
        // The cart holds the CROQUETAS variant and is shared by the client and the form.
        val cart = runBlocking { shop.cart(CROQUETAS) }
        val client = DeliveryClient(shop.context, shop.config, shop.session, cart)
        val privacy = CustomerPrivacyAuthorizationClient(shop.server.baseUrl, shop.config.publishableKey, shop.session)
        // The order authorization is saved once in the account, as the form requires.
        runBlocking { privacy.rememberOrder("delivery_request", privacy.loadOrderAuthorization().policies[2].version) }
        rule.setContent {
            val receipt = remember { mutableStateOf<DeliveryReceipt?>(null) }
            receipt.value?.let { DeliveryCreatedScreen(it, {}, {}) }
                ?: DeliveryRequestScreen(client, cart, {}, {}, privacy, 0L, { receipt.value = it })
        }
        await("1. ¿Dónde lo recibes?")
        rule.onNodeWithText("Dirección o nombre").performTextInput("Calle 45 # 12-30")
        rule.onNodeWithText("Sede Laureles").performScrollTo().performClick()
        // The coverage message awaited next appears only after the map tap sets the delivery
        // point.
        rule.onNodeWithContentDescription("Mapa").performScrollTo().performClick()
        await("Tu punto tiene cobertura")
        rule.onNodeWithText("Nombre de quien recibe").performScrollTo().performTextInput("Ana Díaz")
        rule.onNodeWithText("Teléfono").performScrollTo().performTextInput("+573001112233")
        rule.onNodeWithText("Agregar código de promoción").performScrollTo().performClick()
        rule.onNodeWithText("Código de promoción").performTextInput("ENVIOGRATIS")
        // Applying the code is what brings up the shipping discount line awaited below.
        rule.onNodeWithText("Aplicar").performScrollTo().performClick()
        await("Descuento en envío")
        rule.onNodeWithText("Enviar solicitud").performScrollTo().performClick()
        await("Domicilio creado.")
        val mine = runBlocking { client.history() }
        // There is one order, its shipping fee is 0 after the promotion, and the code is kept on
        // the order.
        assertEquals(listOf(1, 0L, "ENVIOGRATIS"), listOf(mine.size, mine.first().fee, mine.first().promotion?.code))
        // The confirmation screen shows the order's id.
        rule.onNodeWithText(mine.first().id).assertExists()
    }
}
