/*
 * Turns a raw JSON pickup-history response into a list of CustomerPickupHistoryItem, accepting
 * only a v1 envelope whose root holds exactly apiVersion and data. Each element of data must have
 * an exact key set, status and location are mapped through the pickup enums' fromWire, and the
 * counts must be non-negative. Any failure is turned into
 * CustomerPickupHistoryError.InvalidResponse, so callers get either the whole list or that one
 * error.
 */
package co.velverel.app.identity

import co.velverel.app.pickup.PickupLocation
import co.velverel.app.pickup.PickupOrderStatus
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.int

object CustomerPickupHistoryDecoder {
    private val rootKeys = setOf("apiVersion", "data")

    private val rowKeys = setOf(
        "publicId",
        "status",
        "location",
        "expiresAt",
        "updatedAt",
        "itemCount",
        "totalCop",
    )

    @Throws(CustomerPickupHistoryError.InvalidResponse::class)
    fun decode(raw: String): List<CustomerPickupHistoryItem> {
        return try {
            val root = Json.parseToJsonElement(raw).jsonObject
            // Set equality ignores key order but rejects both extra and missing root fields;
            // require(false) throws so the catch below reports it.
            if (root.keys != rootKeys || root["apiVersion"]?.jsonPrimitive?.content != "v1") {
                require(false)
            }

            root.getValue("data").jsonArray.map { element ->
                val row = element.jsonObject
                // A single row with an added or missing field makes the whole response fail.
                require(row.keys == rowKeys)
                CustomerPickupHistoryItem(
                    publicID = row.getValue("publicId").jsonPrimitive.content.takeIf(String::isNotBlank)
                        ?: error("empty public id"),
                    status = PickupOrderStatus.fromWire(row.getValue("status").jsonPrimitive.content)
                        ?: error("invalid status"),
                    location = PickupLocation.fromWire(row.getValue("location").jsonPrimitive.content)
                        ?: error("invalid location"),
                    expiresAt = row.getValue("expiresAt").jsonPrimitive.content,
                    updatedAt = row.getValue("updatedAt").jsonPrimitive.content,
                    itemCount = row.getValue("itemCount").jsonPrimitive.int,
                    totalCop = row.getValue("totalCop").jsonPrimitive.int,
                ).also {
                    // Checked after construction, so a row with itemCount -1 is rejected even
                    // though it parsed.
                    require(it.itemCount >= 0 && it.totalCop >= 0)
                }
            }
        } catch (e: Throwable) {
            // Parse errors, wrong shapes, non-integer numbers and failed checks all become the
            // same error.
            throw CustomerPickupHistoryError.InvalidResponse
        }
    }
}
