/*
 * Drives the address book screen under Robolectric against the replacement backend that
 * SignedInShop starts, using that fixture's configuration and signed-in session for the screen's
 * client. The test waits for the empty-list message, then fills in a label and an address and taps
 * the map. It saves, waits for the saved address to be listed, and then reads the list through the
 * same client to check the stored label and point. shop.stop() runs after each test.
 */
package co.velverel.app.addresses

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import co.velverel.app.delivery.DeliveryPoint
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
class AddressBookScreenTest {
    @get:Rule val rule = createComposeRule()
    /**
     * JUnit builds a new instance for each test, so each test gets its own server and a new random
     * user.
     */
    private val shop = SignedInShop()

    @After
    fun stop() = shop.stop()

    @Test
    fun addedAddressIsSavedAndListed() {
        val client = AddressBookClient(shop.config, shop.session)
        rule.setContent { AddressBookScreen(client, onBack = {}) }
        // The empty-list message appears only after the first load finishes, so waiting here keeps
        // the taps from racing that load.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Aún no tienes direcciones guardadas.")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Añadir dirección").performClick()
        rule.onNodeWithText("Nombre del lugar").performTextInput("Casa")
        rule.onNodeWithText("Dirección completa").performTextInput("Calle 45 # 12-30")
        // Scrolling comes first because the map can lie below the visible area; this tap sets the
        // address's point.
        rule.onNodeWithContentDescription("Mapa").performScrollTo().performClick()
        rule.onNodeWithText("Guardar dirección").performScrollTo().performClick()
        // The saved text shows up only once the save round trip has finished.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Calle 45 # 12-30")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Casa").assertExists()
        // A tap in the middle of the map picks the map's own centre (DeliveryMap), not 0,0.
        assertEquals(listOf("Casa" to DeliveryPoint(6.2442, -75.5812)), runBlocking { client.list() }.map { it.label to it.point })
    }
}
