/*
 * Tests CartStore on SharedPreferencesCartPersistence under Robolectric, and RemoteCartRevalidator
 * against a StubServer. A store must be start()ed before edits. A new store opened on the same
 * preferences restores the saved cart. The tests cover line edits, the fingerprint-guarded clear
 * used by pickup recovery, per-line revalidation states and the revalidator's strict body checks.
 * The server is stopped after every test.
 */
package co.velverel.app.cart

import android.app.Application
import co.velverel.app.BuildConfig
import co.velverel.app.catalog.model.CatalogRepositoryError
import co.velverel.app.network.RpcTransport
import co.velverel.app.pickup.PickupRecoveryCartPort
import co.velverel.stubs.StubResponse
import co.velverel.stubs.StubServer
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CartStoreTest {
    /**
     * Port 0 lets the server choose a free port, and base is read from it afterwards.
     */
    private val server = StubServer(0).start()
    private val base = URI(server.baseUrl)
    private val revalidator = RemoteCartRevalidator(base, RpcTransport(base, BuildConfig.SUPABASE_PUBLISHABLE_KEY))
    private fun persistence() = SharedPreferencesCartPersistence(RuntimeEnvironment.getApplication())
    /**
     * Builds an add snapshot in which only the variant id and price change between calls.
     */
    private fun snapshot(id: String, price: Long) = CartAddSnapshot(id, "Producto", "1 unidad", price, null, false)

    @After
    fun stop() = server.stop()

    @Test
    fun editsArePersistedAndRestoredByANewStore() = runBlocking {
        val store = CartStore(persistence()).apply { start() }
        store.add(snapshot(TOY, 15000))
        store.add(snapshot(TOY, 15000))
        store.add(snapshot(SHAMPOO, 28000))
        store.increment(TOY)
        store.decrement(TOY)
        store.decrement(SHAMPOO)
        // TOY goes add, add, +1, −1, which leaves 2. SHAMPOO is added once and then decremented,
        // yet it stays listed with 1, so decrement at 1 does not drop the line.
        assertEquals(listOf(TOY to 2, SHAMPOO to 1), store.state.value.cart!!.lines.map { it.variantID to it.quantity })
        store.remove(SHAMPOO)
        // This store is opened after the remove, so it should restore only TOY with quantity 2,
        // which gives itemCount 2.
        val restored = CartStore(persistence()).apply { start() }
        assertEquals(store.state.value.cart, restored.state.value.cart)
        assertEquals(2, restored.state.value.itemCount)
    }

    @Test
    fun pickupRecoveryClearsOnlyAnUnchangedCart() = runBlocking {
        val store = CartStore(persistence()).apply { start() }
        store.add(snapshot(TOY, 15000))
        val port: PickupRecoveryCartPort = store
        // The fingerprint is taken before the increment and no longer matches after it, so the
        // first clear does nothing and the count stays 2. The second clear uses a fresh
        // fingerprint and empties the cart.
        val before = store.recoveryFingerprint()
        store.increment(TOY)
        port.clearIfUnchanged(before)
        assertEquals(2, store.state.value.itemCount)
        port.clearIfUnchanged(store.recoveryFingerprint())
        assertEquals(0, store.state.value.itemCount)
    }

    @Test
    fun revalidationMarksSoldOutRetiredAndRepricedLines() = runBlocking {
        val store = CartStore(persistence(), revalidator).apply { start() }
        // By the time state is read after these adds, each line has a revalidation state from the
        // server's data.
        listOf(SOLD_OUT to 9000L, RETIRED to 50000L, TOY to 15000L, KIBBLE to 50000L).forEach { (id, price) -> store.add(snapshot(id, price)) }
        val state = store.state.value
        assertEquals(
            mapOf(
                SOLD_OUT to CartLineState(false, CartLineIssue.SOLD_OUT),
                RETIRED to CartLineState(false, CartLineIssue.RETIRED),
                TOY to CartLineState(true, null),
                KIBBLE to CartLineState(true, CartLineIssue.PRICE_CHANGED),
            ),
            state.lineStates,
        )
        // KIBBLE was added at 50000 but now carries 52000. The subtotal 67000 equals 15000 +
        // 52000, so the sold-out and retired lines are left out of it.
        assertEquals(52000L, state.cart!!.lines[3].snapshot.priceCop)
        assertEquals(67000L, state.subtotalCop)
        // With unavailable lines in the cart, it is not ready for pickup.
        assertFalse(state.readyForPickup)
    }

    @Test
    fun revalidatorRejectsWrongApiVersionAndExtraKeys() = runBlocking {
        // Two bodies are tried: one with a wrong apiVersion, and a v1 body with an extra total
        // key. Each must surface as InvalidResponse.
        listOf("""{"apiVersion":"v2","data":[]}""", """{"apiVersion":"v1","data":[],"total":0}""").forEach { body ->
            server.route("POST", "/rest/v1/rpc/revalidate_public_cart_v1") { StubResponse(200, body) }
            val failure = runCatching { revalidator.revalidate(listOf(CartRevalidationInput(TOY, 1))) }.exceptionOrNull()
            assertEquals(CatalogRepositoryError.InvalidResponse, failure)
        }
    }

    private companion object {
        const val KIBBLE = "b0000000-0000-4000-8000-000001000001"
        const val TOY = "b0000000-0000-4000-8000-000007000001"
        const val SOLD_OUT = "b0000000-0000-4000-8000-000008000001"
        const val SHAMPOO = "b0000000-0000-4000-8000-000013000001"
        const val RETIRED = "b0000000-0000-4000-8000-000028000001"
    }
}
