/*
 * Exercises MyOrdersClient and its helpers directly against a SignedInShop. It covers paging and
 * lookup by id, cancellation and after-sales requests that repeat safely under the same key,
 * refusal once an order has moved on, and MyOrdersDecoder rejecting inconsistent pages. The
 * assertions rely on the fixed totals and the single two-unit line that shop.order stores.
 */
package co.velverel.app.orders

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MyOrdersTest {
    private val shop = SignedInShop()
    private val client = MyOrdersClient(shop.config, shop.session)

    @After
    fun stop() = shop.stop()

    @Test
    fun historyPagesNewestFirstAndLoadsOneOrderById() = runBlocking {
        (1..11).forEach { shop.order(it, "requested") }
        // This order belongs to another user and must not appear in this customer's pages.
        shop.order(12, "requested", owner = "someone-else")
        val first = client.load()
        // Pages hold ten orders. The eleven own orders give ten, newest first, with hasMore set,
        // and then offset 10 returns only order 1.
        assertEquals(10, first.data.size)
        assertTrue(first.hasMore)
        assertEquals("LD-%032X".format(11), first.data.first().publicId)
        val second = client.load(offset = 10)
        assertEquals(listOf("LD-%032X".format(1)), second.data.map { it.publicId })
        assertFalse(second.hasMore)
        val one = client.load(id = "LD-%032X".format(3)).data.single()
        // From the seeded line, 26000 × 2 gives 52000. The stored shippingCop of 8000 comes back
        // as deliveryFeeCop, and totalCop stays at 60000.
        assertEquals(listOf(52_000L, 8_000L, 60_000L), listOf(one.items.single().unitPriceCop * 2, one.deliveryFeeCop, one.totalCop))
        assertTrue(one.canRequestCancellation)
        assertEquals("Recibido", orderProgress(one.status, one.delivery).steps.first { it.state == OrderStepState.CURRENT }.title)
    }

    @Test
    fun cancellationIsAcceptedOnceAndRefusedWhenTheOrderMovedOn() = runBlocking {
        val open = shop.order(1, "requested")
        // The reason is sent with surrounding spaces and comes back trimmed.
        val sent = client.requestCancellation(open.publicId, "key-1", "  Me equivoqué de producto ")
        assertEquals(listOf("pending", "Me equivoqué de producto"), listOf(sent.status, sent.reason))
        // Repeating key-1 returns the same request instead of creating a second one, and that
        // request is what the loaded order holds.
        assertEquals(sent, client.requestCancellation(open.publicId, "key-1", "Me equivoqué de producto"))
        assertEquals(sent, client.load(id = open.publicId).data.single().cancellation)
        val moved = shop.order(2, "in_transit")
        val error = mutableStateOf<String?>(null)
        var refreshed = 0
        val order = client.load(id = moved.publicId).data.single()
        // An in_transit order is refused. submitOrderCancellation puts the changed-order message
        // in error and calls the refresh callback once.
        submitOrderCancellation(client, order, { refreshed++ }, mutableStateOf("key-2"), mutableStateOf("Tarde"), mutableStateOf(null), mutableStateOf(true), error, mutableStateOf(true))
        assertEquals("El pedido cambió. Actualiza su estado antes de continuar.", error.value)
        assertEquals(1, refreshed)
        // Called directly, the client throws CancellationRequestFailure with changed set.
        assertTrue(assertThrows(CancellationRequestFailure::class.java) {
            runBlocking { client.requestCancellation(moved.publicId, "key-3", "Tarde") }
        }.changed)
    }

    @Test
    fun afterSalesRequestOnADeliveredOrder() = runBlocking<Unit> {
        val delivered = shop.order(1, "delivered")
        assertFalse(client.load().data.single().canRequestCancellation)
        // Pairs item id 1 of the seeded line with quantity 1.
        val request = client.requestAfterSales(delivered.publicId, "key-1", "return", "Llegó abierto", listOf("1" to 1))
        assertEquals(listOf("return", "Solicitud en revisión", "Croquetas"), listOf(request.kind, request.title, request.items.single().name))
        assertEquals(request, client.requestAfterSales(delivered.publicId, "key-1", "return", "Llegó abierto", listOf("1" to 1)))
        assertEquals(listOf(request), client.load(id = delivered.publicId).data.single().afterSales)
        // Once the order is moved back to requested, a new after-sales request fails with
        // CancellationRequestFailure.
        delivered.fields["status"] = JsonPrimitive("requested")
        assertThrows(CancellationRequestFailure::class.java) {
            runBlocking { client.requestAfterSales(delivered.publicId, "key-2", "exchange", "Otro", listOf("1" to 1)) }
        }
    }

    @Test
    fun decoderRejectsInconsistentPages() {
        // The first %s appends item fields and the last appends order fields. Two units at 1000
        // match totalCop 2000.
        val item = """{"id":"1","name":"A","presentation":"1 kg","quantity":2,"unitPriceCop":1000%s}"""
        val order = """{"publicId":"%s","fulfillment":"delivery","status":"requested","createdAt":"t","updatedAt":"t","totalCop":2000,"deliveryFeeCop":0,"items":[$item]%s}"""
        fun page(vararg orders: String) = """{"apiVersion":"v1","hasMore":false,"data":[${orders.joinToString(",")}]}"""
        val id = "LD-" + "A".repeat(32)
        // A discount is accepted together with a netTotalCop that matches: 2000 − 500 = 1500.
        assertEquals(1, MyOrdersDecoder.decode(page(order.format(id, ",\"discountCop\":500,\"netTotalCop\":1500", ""))).data.size)
        // Each page must throw: a lowercase public id, the same id twice, a discount without a net
        // total, a net total of 1600 that does not equal 2000 − 500, the cash payment shown, an
        // after-sales kind of swap, and apiVersion v2.
        listOf(
            page(order.format("LD-" + "a".repeat(32), "", "")),
            page(order.format(id, "", ""), order.format(id, "", "")),
            page(order.format(id, ",\"discountCop\":500", "")),
            page(order.format(id, ",\"discountCop\":500,\"netTotalCop\":1600", "")),
            page(order.format(id, "", ",\"payment\":{\"method\":\"cash\",\"status\":\"pending\",\"receivedCop\":0,\"refundedCop\":0,\"canPay\":true}")),
            page(order.format(id, "", ",\"afterSales\":[{\"id\":\"${"1".repeat(36)}\",\"kind\":\"swap\",\"status\":\"pending\",\"reason\":\"x\",\"items\":[]}]")),
            page(order.format(id, "", "")).replace("v1", "v2"),
        ).forEach { raw -> assertThrows(raw, IllegalArgumentException::class.java) { MyOrdersDecoder.decode(raw) } }
    }
}
