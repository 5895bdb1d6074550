/*
 * Turns the raw JSON of one order-history page into a MyOrdersPage, rejecting inconsistent data
 * instead of repairing it. decode builds each MyOrder and its items, hands payment, service hours,
 * cancellation, after-sales and promotion to their own decoders, then checks rules per item, per
 * order and across the page. A failed require throws IllegalArgumentException, and a missing
 * mandatory key throws NoSuchElementException from getValue.
 */
package co.velverel.app.orders

import co.velverel.app.delivery.DeliveryPayment
import co.velverel.app.delivery.DeliveryServiceHours
import co.velverel.app.promotions.PromotionQuote
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/** Decodifica y valida una página v1 del historial de pedidos. */
internal object MyOrdersDecoder {
    fun decode(raw: String): MyOrdersPage {
        val root = Json.parseToJsonElement(raw).jsonObject
        // The version is checked before any order is read, so a missing or different apiVersion
        // aborts the whole page.
        require(root["apiVersion"]?.jsonPrimitive?.content == "v1")
        val data = root.getValue("data").jsonArray.map { element ->
            val order = element.jsonObject
            val o = MyOrder(
                publicId = order.string("publicId"),
                fulfillment = order.string("fulfillment"),
                status = order.string("status"),
                location = order.optionalString("location"),
                createdAt = order.string("createdAt"),
                updatedAt = order.string("updatedAt"),
                expiresAt = order.optionalString("expiresAt"),
                totalCop = order.getValue("totalCop").jsonPrimitive.long,
                deliveryFeeCop = order.getValue("deliveryFeeCop").jsonPrimitive.long,
                items = order.getValue("items").jsonArray.map { item ->
                    val value = item.jsonObject
                    // Each item must have a quantity above zero and a non-negative unit price
                    // before the discount rules run.
                    MyOrderItem(
                        id = value.string("id"),
                        name = value.string("name"),
                        presentation = value.string("presentation"),
                        quantity = value.getValue("quantity").jsonPrimitive.int,
                        unitPriceCop = value.getValue("unitPriceCop").jsonPrimitive.long,
                        imagePath = value.optionalString("imagePath"),
                        repurchase = value["repurchase"]?.takeUnless { it is JsonNull }?.let {
                            // Repurchase is built only when the key exists and is not JSON null;
                            // UUID.fromString throws on a malformed id.
                            val repurchase = it.jsonObject
                            RepurchaseReference(
                                UUID.fromString(repurchase.string("productId")),
                                UUID.fromString(repurchase.string("variantId")),
                            )
                        },
                        // Los importes opcionales deben ser numéricos, no cadenas.
                        discountCop = value["discountCop"]?.takeUnless { it is JsonNull }?.jsonPrimitive
                            ?.also { require(!it.isString) }?.long,
                        netTotalCop = value["netTotalCop"]?.takeUnless { it is JsonNull }?.jsonPrimitive
                            ?.also { require(!it.isString) }?.long,
                    ).also { require(it.quantity > 0 && it.unitPriceCop >= 0) }
                        .also {
                        // multiplyExact throws ArithmeticException on overflow instead of
                        // wrapping; a unit price of 12000 with quantity 3 gives a gross of 36000.
                        val gross = Math.multiplyExact(it.unitPriceCop, it.quantity.toLong())
                        val discount = it.discountCop; val net = it.netTotalCop
                        // Discount and net total come as a pair: both are absent, or both are
                        // present with the discount within gross and net equal to gross minus
                        // discount, e.g. gross 36000, discount 6000, net 30000.
                        if (discount == null || net == null) require(discount == null && net == null) else require(
                            discount in 0..gross && net == gross - discount
                        )
                    }
                },
                payment = DeliveryPayment.decode(order["payment"]),
                serviceHours = DeliveryServiceHours.decode(order["serviceHours"]),
                cancellation = OrderCancellation.decode(order["cancellation"]),
                canRequestCancellation = order["canRequestCancellation"]?.jsonPrimitive?.booleanOrNull ?: false,
                afterSales = order["afterSales"]?.takeUnless { it is JsonNull }?.jsonArray?.map {
                    // An absent or null afterSales key yields an empty list.
                    AfterSalesRequest.decode(it)
                }.orEmpty(),
                canRequestAfterSales = order["canRequestAfterSales"]?.jsonPrimitive?.booleanOrNull ?: false,
                promotion = order["promotion"]?.takeUnless { it is JsonNull }
                    ?.let { PromotionQuote.decode(it.toString()) },
            )
            // publicId must match in full either LP- plus eight uppercase letters or digits, or
            // LD- plus 32 uppercase hex digits.
            require(o.fulfillment in setOf("pickup", "delivery") &&
                Regex("""LP-[A-Z0-9]{8}|LD-[A-F0-9]{32}""").matches(o.publicId) && o.totalCop >= 0 && o.deliveryFeeCop >= 0)
            // With a promotion, its total must equal the order total, and shipping minus shipping
            // discount must equal the delivery fee, e.g. 8000 minus 3000 gives 5000.
            o.promotion?.let { quote ->
                require(quote.total == o.totalCop && quote.shipping - quote.shippingDiscount == o.deliveryFeeCop)
            }
            o
        }
        // A repeated publicId anywhere on the page rejects the whole page.
        require(data.map { it.publicId }.distinct().size == data.size)
        return MyOrdersPage(data, root.getValue("hasMore").jsonPrimitive.boolean)
    }
    private fun JsonObject.string(key: String) = getValue(key).jsonPrimitive.content
    /**
     * Returns null for an absent key or JSON null; string instead requires the key and also
     * accepts numeric primitives as text.
     */
    private fun JsonObject.optionalString(key: String) = this[key]?.jsonPrimitive?.contentOrNull
}
