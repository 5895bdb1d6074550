/*
 * Tests DeliveryClient against a SignedInShop: quotes by distance, repeat-safe submission, and
 * refusal of receipts that break its rules. The submission test fails a send through a client
 * aimed at port 1, which leaves the request pending in keystore-backed storage. It then replays
 * the stored payload by hand before calling retry, and both sends must yield one order. That test
 * also checks that delivery and pickup orders appear together in MyOrdersClient. CROQUETAS and
 * LAURELES are top-level so other tests in the package can reuse them.
 */
package co.velverel.app.delivery

import android.app.Application
import co.velverel.app.config.AppConfiguration
import co.velverel.app.orders.MyOrdersClient
import co.velverel.app.orders.SignedInShop
import co.velverel.app.pickup.KeystorePickupReceiptStorage
import co.velverel.app.pickup.PickupOrderClient
import co.velverel.app.pickup.pickupRequest
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import co.velverel.stubs.StubResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

const val CROQUETAS = "b0000000-0000-4000-8000-000001000001"
val LAURELES = DeliveryPoint(6.25, -75.59)

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeliveryTest {
    private val shop = SignedInShop()

    @After
    fun stop() = shop.stop()

    @Test
    fun checkoutQuotesOnlyPointsNearAnOrigin() = runBlocking {
        val client = DeliveryClient(shop.context, shop.config, shop.session, shop.cart())
        val near = client.checkout(LAURELES)
        // Only the first of the two locations covers this point, and the fee is 8000 with a quote
        // attached.
        assertEquals(listOf(true, false), near.locations.map { it.covered })
        assertEquals(8_000L, near.fee)
        assertNotNull(near.quote)
        assertEquals(listOf("cash", "manual_transfer"), near.paymentMethods)
        assertTrue(near.serviceHours!!.fresh(System.currentTimeMillis()))
        // An uncovered point gets no quote and status uncovered, while checkout with no point
        // gives select_address.
        val far = client.checkout(DeliveryPoint(4.711, -74.072))
        assertNull(far.quote)
        assertEquals("uncovered", far.serviceHours!!.status)
        assertEquals("select_address", client.checkout().serviceHours!!.status)
    }

    @Test
    fun createSentTwiceWithOneKeyGivesOneOrder() = runBlocking {
        val cart = shop.cart(CROQUETAS)
        val client = DeliveryClient(shop.context, shop.config, shop.session, cart)
        val checkout = client.checkout(LAURELES)
        // This client points at port 1 on loopback, where submit fails with IOException. The
        // request stays pending, as the next assertion shows.
        val offline = DeliveryClient(shop.context, AppConfiguration.load("http://127.0.0.1:1", shop.config.publishableKey, true), shop.session, cart)
        assertThrows(IOException::class.java) {
            runBlocking { offline.submit("Ana Díaz", "+573001112233", "Calle 33 # 76-20", "", LAURELES, checkout.policy!!, paymentMethod = "manual_transfer", quote = checkout.quote) }
        }
        assertTrue(client.pending())
        // The kept request reaches the replacement once on its own (an answer lost on the way back), then the retry sends it again.
        val owner = "co.velverel.delivery.${shop.user}"
        // The storage is opened with the owner key built from the user id, and loadStrict returns
        // the stored JSON whose payload is replayed.
        val payload = JSONObject(KeystorePickupReceiptStorage(shop.context, owner, owner).loadStrict()!!).getJSONObject("payload")
        // Posts the payload directly with the user's bearer token and the publishable key, then
        // keeps the publicId the server assigned.
        val connection = URL("${shop.server.baseUrl}/functions/v1/delivery-orders").openConnection() as HttpURLConnection
        connection.doOutput = true
        connection.setRequestProperty("Authorization", "Bearer token-${shop.user}")
        connection.setRequestProperty("apikey", shop.config.publishableKey)
        connection.outputStream.use { it.write(payload.toString().toByteArray()) }
        val first = JSONObject(connection.inputStream.reader().readText()).getJSONObject("order").getString("publicId")
        // retry resends the kept request, and getting the first publicId back shows that no second
        // order was made.
        val receipt = client.retry()
        assertEquals(first, receipt.id)
        // 52000 for products plus 8000 shipping gives a total of 60000.
        assertEquals(listOf(52_000L, 8_000L, 60_000L), listOf(receipt.products, receipt.fee, receipt.total))
        assertTrue(receipt.payment!!.payable(receipt.expiresAt))
        assertFalse(client.pending())
        // A successful send clears pending and empties the cart.
        assertTrue(cart.state.value.cart!!.lines.isEmpty())
        assertEquals(listOf(first), client.history().map { it.id })
        val pickup = PickupOrderClient(URI(shop.server.baseUrl), shop.config.publishableKey, customerSession = shop.session).submit(pickupRequest())
        val mine = MyOrdersClient(shop.config, shop.session).load().data
        // A pickup order from the same session appears in one list with the delivery, told apart
        // by fulfillment.
        assertEquals(setOf(pickup.publicID to "pickup", first to "delivery"), mine.map { it.publicId to it.fulfillment }.toSet())
        assertEquals("manual_transfer", mine.single { it.delivery }.payment?.method)
    }

    @Test
    fun receiptsOutsideTheRulesAreRefused() {
        val client = DeliveryClient(shop.context, shop.config, shop.session, runBlocking { shop.cart() })
        // In this receipt template, %s fills the id suffix and %d the total, while products are
        // 1000 and shipping 8000.
        val receipt = """{"publicId":"LD-%s","productsCop":1000,"shippingCop":8000,"totalCop":%d,"status":"requested"}"""
        // The second body totals correctly (1000 + 8000 = 9000), so its refusal rests on the
        // lowercase id. The first uses uppercase but a total of 8500.
        listOf(receipt.format("A".repeat(32), 8_500), receipt.format("a".repeat(32), 9_000)).forEach { body ->
            shop.server.route("POST", "/functions/v1/delivery-orders") { StubResponse(200, """{"apiVersion":"v1","data":[$body]}""") }
            assertThrows(body, IllegalArgumentException::class.java) { runBlocking { client.history() } }
        }
    }
}
