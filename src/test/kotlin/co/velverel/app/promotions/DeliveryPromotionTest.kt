/*
 * Checks that a promotion code quoted by DeliveryClient carries through checkout into the
 * submitted delivery receipt, and that each refused code reaches the customer with its code and
 * message. JUnit makes a new instance for every test, so each test gets its own SignedInShop,
 * which is stopped afterwards.
 */
package co.velverel.app.promotions

import android.app.Application
import co.velverel.app.delivery.CROQUETAS
import co.velverel.app.delivery.DeliveryClient
import co.velverel.app.delivery.DeliveryFailure
import co.velverel.app.delivery.LAURELES
import co.velverel.app.delivery.deliveryError
import co.velverel.app.orders.SignedInShop
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeliveryPromotionTest {
    private val shop = SignedInShop()

    @After
    fun stop() = shop.stop()

    /**
     * Runs a quote that must fail and returns the DeliveryFailure's code. Fulfillment defaults to
     * delivery and the address is always LAURELES.
     */
    private fun refused(client: DeliveryClient, code: String, fulfillment: String = "delivery") =
        assertThrows(DeliveryFailure::class.java) { runBlocking { client.promotion(code, fulfillment, LAURELES) } }.code

    @Test
    fun quoteIsAppliedToTheDeliveryOrder() = runBlocking {
        val client = DeliveryClient(shop.context, shop.config, shop.session, shop.cart(CROQUETAS))
        val quote = client.promotion("AHORRA5000", "delivery", LAURELES)
        // The total adds shipping and takes off the discount: 52,000 + 8,000 − 5,000 = 55,000.
        assertEquals(listOf(52_000L, 8_000L, 5_000L, 55_000L), listOf(quote.products, quote.shipping, quote.discount, quote.total))
        val checkout = client.checkout(LAURELES)
        val receipt = client.submit("Ana Díaz", "+573001112233", "Calle 33 # 76-20", "", LAURELES, checkout.policy!!, quote = checkout.quote, promotion = quote)
        // The receipt folds the discount into the products line (52,000 − 5,000 = 47,000), so the
        // total still matches the quote.
        assertEquals(listOf(47_000L, 8_000L, 55_000L), listOf(receipt.products, receipt.fee, receipt.total))
        assertEquals("AHORRA5000", receipt.promotion?.code)
        // With the order above on record, this customer is no longer a first-time buyer.
        assertEquals("PROMOTION_FIRST_PURCHASE", refused(DeliveryClient(shop.context, shop.config, shop.session, shop.cart(CROQUETAS)), "BIENVENIDA10"))
    }

    @Test
    fun refusedCodesReachTheCustomerWithTheirMessage() = runBlocking {
        val client = DeliveryClient(shop.context, shop.config, shop.session, shop.cart("b0000000-0000-4000-8000-000003000001"))
        assertEquals(4_500L - 450, client.promotion("BIENVENIDA10", "pickup").total)
        listOf(
            refused(client, "ENVIOGRATIS", "pickup") to "PROMOTION_FULFILLMENT", refused(client, "NAVIDAD2020") to "PROMOTION_UNAVAILABLE",
            refused(client, "AHORRA5000") to "PROMOTION_MINIMUM", refused(client, "NOEXISTE") to "INVALID_PROMOTION",
        ).forEach { (code, expected) ->
            assertEquals(expected, code)
            // Each failure must be shown through the promotion's own message, not a generic
            // delivery error.
            assertEquals(promotionMessage(code), deliveryError(DeliveryFailure(code)))
        }
    }
}
