/*
 * Tests PickupOrderClient, PickupTrackingClient and the recovery path for interrupted pickup
 * submissions under Robolectric against a StubServer. It also defines KEY, VARIANT and
 * pickupRequest(), which the notification tests import. Resubmitting the same request returns the
 * stored order marked as replayed, while the same request with another tracking token gives only
 * AlreadyRegistered. Receipts and the recovery journal live in device storage, so each new store
 * or recovery stack built over the same context reads what earlier ones saved.
 */
package co.velverel.app.pickup

import android.app.Application
import co.velverel.app.cart.CartAddSnapshot
import co.velverel.app.cart.CartStore
import co.velverel.app.cart.SharedPreferencesCartPersistence
import co.velverel.app.identity.CustomerSession
import co.velverel.app.identity.KeystoreCustomerSessionStorage
import co.velverel.stubs.AndroidKeyStoreStandIn
import co.velverel.stubs.StubCatalog
import co.velverel.stubs.StubResponse
import co.velverel.stubs.StubServer
import java.io.IOException
import java.net.URI
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

internal const val KEY = "sb_publishable_test"
/**
 * The first variant of the first catalog product; the totals below are derived from its priceCop.
 */
internal val VARIANT = StubCatalog.data.products.first().variants.first()

/**
 * Each call makes fresh ids. The tracking token is a dashless UUID of 32 characters padded with x
 * to 43 characters, the length the other tokens in these tests also use. The request asks for two
 * units of VARIANT.
 */
internal fun pickupRequest() = PickupOrderRequest(
    UUID.randomUUID().toString(), UUID.randomUUID().toString().replace("-", "").padEnd(43, 'x'), "+573001234567",
    "Ana Gómez", null, PickupLocation.LAURELES, listOf(PickupOrderLine(VARIANT.id, 2)),
)

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PickupOrderTest {
    private val server = StubServer(0).start()
    private val context = RuntimeEnvironment.getApplication()

    init { AndroidKeyStoreStandIn.install() }

    @After
    fun stop() {
        server.stop()
        AndroidKeyStoreStandIn.remove()
    }

    @Test
    fun submittedTwiceWithOneKeyGivesOneOrderWhoseReceiptFollowsTracking() = runBlocking {
        val client = PickupOrderClient(URI(server.baseUrl), KEY)
        val request = pickupRequest()
        val first = client.submit(request)
        val again = client.submit(request)
        // The second submit replays: it returns the same public id with replayed set to true.
        assertEquals(first.publicID to true, again.publicID to again.replayed)
        assertEquals(listOf(first.publicID), server.orders.map { it.publicId })
        // The order holds two units of the variant, so the total is twice its price.
        assertEquals(2 * VARIANT.priceCop, first.totalCop)
        // Without the order's tracking token the key only says the order exists.
        assertSame(PickupOrderError.AlreadyRegistered, runCatching { client.submit(request.copy(trackingToken = "B".repeat(43))) }.exceptionOrNull())

        PickupReceiptStore(KeystorePickupReceiptStorage(context)).save(PickupReceipt(first, request.trackingToken))
        // The status changes on the server. refresh then returns an updated receipt, apply stores
        // it, and a new store over the same storage reads it back.
        server.orders.single().fields["status"] = JsonPrimitive("ready_for_pickup")
        val tracking = PickupTrackingClient(URI(server.baseUrl), KEY)
        PickupReceiptStore(KeystorePickupReceiptStorage(context)).apply(tracking.refresh(PickupReceipt(first, request.trackingToken)))
        assertEquals(PickupOrderStatus.READY_FOR_PICKUP, PickupReceiptStore(KeystorePickupReceiptStorage(context)).current()?.status)
        // A token the order does not hold gives TrackingUnavailable.
        assertSame(PickupOrderError.TrackingUnavailable, runCatching { tracking.refresh(PickupReceipt(first, "C".repeat(43))) }.exceptionOrNull())
    }

    @Test
    fun aConfirmationOutsideTheContractIsAnInvalidResponse() = runBlocking {
        val order = """"order":{"publicId":"LP-AB12CD34","status":"reserved","location":"laureles","expiresAt":"2030-01-01T00:00:00Z","itemCount":1,"totalCop":52000}"""
        // Each body breaks the contract once: first a five-digit pickupCode under v1, then a
        // six-digit code under v2.
        for (body in listOf("""{"apiVersion":"v1","replayed":false,$order,"pickupCode":"12345"}""", """{"apiVersion":"v2","replayed":false,$order,"pickupCode":"123456"}""")) {
            server.route("POST", "/functions/v1/create-pickup-order") { StubResponse(200, body) }
            assertSame(PickupOrderError.InvalidResponse, runCatching { PickupOrderClient(URI(server.baseUrl), KEY).submit(pickupRequest()) }.exceptionOrNull())
        }
    }

    @Test
    fun interruptedSubmissionIsRecoveredThroughTheJournal() = runBlocking {
        val cart = CartStore(SharedPreferencesCartPersistence(context))
        cart.start()
        cart.add(CartAddSnapshot(VARIANT.id, "Croquetas", VARIANT.presentation, VARIANT.priceCop, null, false))
        // Builds the whole recovery stack from storage on each call, so a second call behaves like
        // the app after a restart. exchange can be swapped to lose replies.
        fun actions(exchange: PickupRecoveryHttpExchange = UrlPickupRecoveryHttpExchange()): PickupRecoveryActions {
            val session = CustomerSession(KeystoreCustomerSessionStorage(context))
            val journal = PickupPendingJournal(AndroidPickupPendingStorage(context))
            val receipts = PickupRecoveryReceiptStore(androidRecoveryReceiptStorage(context), session)
            return PickupRecoveryActionsAdapter(journal, PickupRecoveryCoordinator(journal, session, PickupRecoveryHttpTransport(URI(server.baseUrl), KEY, exchange), receipts, cart))
        }
        // The order is made but its answer never arrives.
        val lost = object : PickupRecoveryHttpExchange {
            // Performs the real request, so the server creates the order, and then throws as if
            // the connection dropped before the answer arrived.
            override suspend fun execute(request: PickupRecoveryHttpRequest) =
                UrlPickupRecoveryHttpExchange().execute(request).let { throw IOException("connection reset") }
        }
        // With no answer, create reports PENDING and exactly one order exists on the server.
        assertEquals(PickupRecoveryOutcome.PENDING, actions(lost).create(pickupRequest(), cart.recoverySnapshot().second))
        assertEquals(1, server.orders.size)
        val restarted = actions()
        // A fresh stack finds the pending entry. recover then stores the receipt for the server's
        // order, empties the cart, and leaves inspect reporting EMPTY.
        assertEquals(PickupRecoveryOutcome.PENDING, restarted.inspect())
        assertEquals(PickupRecoveryOutcome.COMPLETED, restarted.recover())
        val session = CustomerSession(KeystoreCustomerSessionStorage(context))
        assertEquals(server.orders.single().publicId, PickupRecoveryReceiptStore(androidRecoveryReceiptStorage(context), session).current()?.receipt?.publicID)
        assertTrue(cart.state.value.cart!!.lines.isEmpty())
        assertEquals(PickupRecoveryOutcome.EMPTY, restarted.inspect())
    }
}
