/*
 * Private JSON readers that throw PickupOrderError.InvalidResponse instead of returning null when
 * a required field is absent or has the wrong shape.
 */
package co.velverel.app.pickup

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

private fun JsonObject.requiredObject(key: String): JsonObject =
    this[key]?.jsonObject ?: throw PickupOrderError.InvalidResponse

/**
 * Also rejects JSON null and blank content, so "  " fails.
 */
private fun JsonObject.requiredString(key: String): String =
    this[key]?.jsonPrimitive?.contentOrNull?.takeIf(String::isNotBlank)
        ?: throw PickupOrderError.InvalidResponse

/**
 * Accepts only content that parses as a Long, so 1.5 throws.
 */
private fun JsonObject.requiredLong(key: String): Long =
    this[key]?.jsonPrimitive?.longOrNull
        ?: throw PickupOrderError.InvalidResponse
