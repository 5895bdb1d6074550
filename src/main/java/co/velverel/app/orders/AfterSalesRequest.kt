/*
 * Holds an exchange or return request decoded from JSON and maps its status to a display title,
 * like OrderCancellation. decode throws through getValue when a key is missing and through require
 * when validation fails. response may be absent or null.
 */
package co.velverel.app.orders

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Decoded instances hold only values that passed the checks in decode; the constructor itself
 * checks nothing, so values built directly can hold any status, kind or quantity.
 */
data class AfterSalesRequest(
    val id: String,
    val kind: String,
    val status: String,
    val reason: String,
    val response: String?,
    val items: List<Item>,
) {
    data class Item(val id: String, val name: String, val presentation: String, val quantity: Int)

    /**
     * A status of "unavailable", or any status outside the three matched ones, falls to "Solicitud
     * cerrada".
     */
    val title: String get() = when (status) {
        "accepted" -> "Solicitud aceptada"
        "pending" -> "Solicitud en revisión"
        "declined" -> "Solicitud rechazada"
        else -> "Solicitud cerrada"
    }

    companion object {
        fun decode(value: JsonElement): AfterSalesRequest {
            val row = value.jsonObject
            // The helper reads from the outer row unless an object is passed, so each item field
            // must name item explicitly. A missing key throws from getValue, and a non-primitive
            // value throws from jsonPrimitive.
            fun text(key: String, from: Map<String, JsonElement> = row) = from.getValue(key).jsonPrimitive.content
            return AfterSalesRequest(
                text("id"), text("kind"), text("status"), text("reason"),
                row["response"]?.jsonPrimitive?.contentOrNull,
                row.getValue("items").jsonArray.map {
                    val item = it.jsonObject
                    // quantity is read with int, which throws when the content is not an integer.
                    Item(text("id", item), text("name", item), text("presentation", item), item.getValue("quantity").jsonPrimitive.int)
                },
            ).also {
                // The checks run on the built object, so decode can fail after parsing succeeds,
                // with IllegalArgumentException from require. The id must be exactly 36 hex digits
                // or hyphens. The reason is counted in code points, so 500 emoji (1000 UTF-16
                // chars) still pass.
                require(
                    Regex("[a-fA-F0-9-]{36}").matches(it.id) && it.kind in setOf("exchange", "return") &&
                        it.status in setOf("pending", "accepted", "declined", "unavailable") &&
                        it.reason.isNotBlank() && it.reason.codePointCount(0, it.reason.length) <= 500 &&
                        it.items.isNotEmpty() && it.items.all { item -> item.quantity > 0 }
                )
            }
        }
    }
}
