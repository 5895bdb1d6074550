/*
 * Drives the pickup Compose screens against a SignedInShop: the request form with its draft and
 * attempt stores, promotion quoting, the receipt screen's tracking refresh, and the recovery entry
 * after a lost reply. Tests fill the form through node tags and texts. They then wait, up to 30
 * seconds, on server state or on flags that the screens' callbacks set. actions() rebuilds the
 * recovery stack from device storage, so each call sees what earlier ones saved.
 */
package co.velverel.app.pickup.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performCustomAccessibilityActionWithLabel
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import co.velverel.app.cart.CartStore
import co.velverel.app.delivery.DeliveryClient
import co.velverel.app.identity.CustomerSession
import co.velverel.app.identity.KeystoreCustomerSessionStorage
import co.velverel.app.orders.SignedInShop
import co.velverel.app.pickup.*
import co.velverel.app.promotions.promotionMessage
import java.io.IOException
import java.net.URI
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PickupScreensTest {
    @get:Rule val rule = createComposeRule()
    private val shop = SignedInShop()
    private val base = URI(shop.server.baseUrl)
    private val key = shop.config.publishableKey
    /**
     * Catalog variant id used to seed the cart.
     */
    private val croquetas = "b0000000-0000-4000-8000-000001000001"

    @After
    fun stop() = shop.stop()

    /**
     * Substring matching lets a code or an amount be found inside longer text.
     */
    private fun await(text: String) = rule.waitUntil(30_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun actions(cart: CartStore, exchange: PickupRecoveryHttpExchange = UrlPickupRecoveryHttpExchange()): PickupRecoveryActions {
        val session = CustomerSession(KeystoreCustomerSessionStorage(shop.context))
        val journal = PickupPendingJournal(AndroidPickupPendingStorage(shop.context))
        val receipts = PickupRecoveryReceiptStore(androidRecoveryReceiptStorage(shop.context), session)
        return PickupRecoveryActionsAdapter(journal, PickupRecoveryCoordinator(journal, session, PickupRecoveryHttpTransport(base, key, exchange), receipts, cart))
    }

    private fun fillContactAndConsent() {
        rule.onNodeWithTag("pickup-name").performTextInput("Ana Gómez")
        // Text replacement, rather than input, keeps any text already in the phone field from
        // being appended to.
        rule.onNodeWithTag("pickup-phone").performTextReplacement("+573001234567")
        await("He leído la política")
        // The consent text is awaited first, then scrolled into view and clicked.
        rule.onNodeWithText("He leído la política", substring = true).performScrollTo().performClick()
    }

    @Test
    fun requestIsSubmittedAndItsConfirmationShowsThePickupCode() {
        val cart = runBlocking { shop.cart(croquetas) }
        val drafts = PickupRequestDraftStore(shop.context)
        // Setting this from the request screen's completion callback swaps the content over to the
        // confirmation screen.
        var confirmed by mutableStateOf<Pair<PickupOrderConfirmation, String>?>(null)
        rule.setContent {
            confirmed?.let { PickupConfirmationScreen(it.first, false, onViewReceipt = {}) }
                ?: PickupRequestScreen(cart, PickupOrderClient(base, key), drafts, PickupAttemptStore(KeystorePickupReceiptStorage(shop.context)), { false }, {}) { c, token -> confirmed = c to token }
        }
        fillContactAndConsent()
        // The draft store already holds the typed name before anything is submitted.
        assertEquals("Ana Gómez", drafts.load().fullName)
        rule.onNodeWithContentDescription("Confirmar solicitud de recogida").performScrollTo().performClick()
        rule.waitUntil(30_000) { confirmed != null }
        val order = shop.server.orders.single()
        // The pickup code stored with the server's order must appear on the confirmation screen.
        await(order.fields["pickupCode"] as String)
        // The second value is the tracking token the receipt needs.
        assertEquals(order.fields["trackingToken"], confirmed!!.second)
        assertTrue(cart.state.value.cart!!.lines.isEmpty())
        // A successful submit empties the cart and clears the saved draft.
        assertEquals("", drafts.load().fullName)
    }

    @Test
    fun promotionCodeIsQuotedRefusedThenAppliedToTheRecoveredOrder() {
        val cart = runBlocking { shop.cart(croquetas) }
        var completed = false
        rule.setContent {
            PickupRequestScreen(
                cart, PickupOrderClient(base, key), PickupRequestDraftStore(shop.context), PickupAttemptStore(KeystorePickupReceiptStorage(shop.context)), { false }, {},
                recovery = actions(cart), promotionClient = DeliveryClient(shop.context, shop.config, shop.session, cart), onRecoveryCompleted = { completed = true },
            ) { _, _ -> }
        }
        fillContactAndConsent()
        await("Agregar código de promoción")
        rule.onNodeWithText("Agregar código de promoción").performScrollTo().performClick()
        // Matches the editable field whose text includes the label, not other nodes that mention
        // the promotion code.
        rule.onNode(hasSetTextAction() and hasText("Código de promoción")).performTextInput("navidad2020")
        rule.onNodeWithText("Aplicar").performScrollTo().performClick()
        // navidad2020 is refused, and the message for PROMOTION_UNAVAILABLE is shown.
        await(promotionMessage("PROMOTION_UNAVAILABLE"))
        rule.onNode(hasSetTextAction() and hasText("Código de promoción")).performTextReplacement("AHORRA5000")
        rule.onNodeWithText("Aplicar").performScrollTo().performClick()
        // AHORRA5000 is accepted, and a total of 47.000 appears.
        await("47.000")
        rule.onNodeWithContentDescription("Confirmar solicitud de recogida").performScrollTo().performClick()
        // Completion is signalled through onRecoveryCompleted; the trailing callback is empty in
        // this test.
        rule.waitUntil(30_000) { completed }
        // The order stored on the server carries the discounted total.
        assertEquals(JsonPrimitive(47_000L), shop.server.orders.single().fields["totalCop"])
        assertTrue(cart.state.value.cart!!.lines.isEmpty())
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun receiptFollowsTrackingAndIsClearedWhenItCannotBeVerified() {
        val request = pickupRequest()
        val confirmation = runBlocking { PickupOrderClient(base, key).submit(request) }
        var receipt by mutableStateOf<PickupReceipt?>(PickupReceipt(confirmation, request.trackingToken))
        // The server's order moves to ready_for_pickup before the screen first refreshes it.
        shop.server.orders.single().fields["status"] = JsonPrimitive("ready_for_pickup")
        rule.setContent { PickupReceiptScreen(receipt, PickupTrackingClient(base, key), { receipt = it }, { receipt = null }) }
        await(PickupOrderStatus.READY_FOR_PICKUP.displayName)
        rule.onNodeWithText(confirmation.pickupCode).assertExists()
        // With no orders left on the server, the refresh triggered through the custom
        // accessibility action labelled Actualizar cannot verify the receipt. The screen then
        // clears it through its callback.
        shop.server.orders.clear()
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.CustomActions)).performCustomAccessibilityActionWithLabel("Actualizar")
        await("No pudimos verificar esta recogida. Contacta la sede.")
        assertEquals(null, receipt)
    }

    @Test
    fun interruptedSubmissionIsRecoveredFromItsScreen() {
        val cart = runBlocking { shop.cart(croquetas) }
        val lost = object : PickupRecoveryHttpExchange {
            override suspend fun execute(request: PickupRecoveryHttpRequest) =
                UrlPickupRecoveryHttpExchange().execute(request).let { throw IOException("connection reset") }
        }
        // The order is created on the server but its reply is lost, so the journal is pending
        // before the screen is shown.
        assertEquals(PickupRecoveryOutcome.PENDING, runBlocking { actions(cart, lost).create(pickupRequest(), cart.recoverySnapshot().second) })
        // The trailing content is a marker text, and the test awaits it after recovery to see the
        // entry give way to the form.
        rule.setContent { PickupRecoveryEntry(actions(cart), 0, {}, {}) { Text("Formulario de recogida") } }
        await("Recuperar confirmación")
        rule.onNodeWithText("Recuperar confirmación").performScrollTo().performClick()
        await("Formulario de recogida")
        val stored = PickupRecoveryReceiptStore(androidRecoveryReceiptStorage(shop.context), CustomerSession(KeystoreCustomerSessionStorage(shop.context))).current()
        assertEquals(shop.server.orders.single().publicId, stored?.receipt?.publicID)
    }
}
