/*
 * Sends cart lines to a remote RPC and turns its JSON reply into a CartRevalidationResponse,
 * rejecting anything that departs from an exact expected shape. revalidate checks the input,
 * builds the parameter object, calls the transport and hands the body to decode. decode checks the
 * envelope, then each row field by field. Any parse or check failure becomes
 * CatalogRepositoryError.InvalidResponse, while a CatalogRepositoryError already thrown passes
 * through unchanged.
 */
package co.velverel.app.cart

import co.velverel.app.catalog.model.CatalogRepositoryError
import co.velverel.app.catalog.model.PublicAvailability
import co.velverel.app.network.RpcTransport
import java.net.URI
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** Revalidates cart lines through a remote RPC call and strictly decodes the reply. */
class RemoteCartRevalidator(
    private val baseUrl: URI,
    private val transport: RpcTransport,
) : CartRevalidator {
    override suspend fun revalidate(lines: List<CartRevalidationInput>): CartRevalidationResponse {
        // An empty list, more than MAX_LINES lines, or any quantity of zero or below fails before
        // any network call is made.
        if (lines.isEmpty() || lines.size > MAX_LINES || lines.any { it.quantity <= 0 }) {
            throw CatalogRepositoryError.InvalidResponse
        }
        val parameters =
            buildJsonObject {
                putJsonArray("p_lines") {
                    lines.forEach { line ->
                        add(
                            buildJsonObject {
                                put("variantId", line.variantID)
                                put("quantity", line.quantity)
                            },
                        )
                    }
                }
            }
        // The reply bytes are read as UTF-8 text before decoding.
        return decode(transport.execute("revalidate_public_cart_v1", parameters).decodeToString())
    }

    private fun decode(body: String): CartRevalidationResponse {
        val rows =
            try {
                val root = json.parseToJsonElement(body).jsonObject
                // The root must hold exactly "apiVersion" and "data", with the version "v1". A
                // failed check throws IllegalStateException, which the catch below turns into
                // InvalidResponse.
                check(root.keys == setOf("apiVersion", "data") && root["apiVersion"]?.jsonPrimitive?.content == "v1")
                root["data"]?.jsonArray
            } catch (error: CatalogRepositoryError) {
                throw error
            } catch (error: Throwable) {
                throw CatalogRepositoryError.InvalidResponse
            }
        try {
            // Since "data" is required, a non-array value has already thrown in jsonArray. This
            // only guards the nullable type.
            val values = checkNotNull(rows)
            check(values.size <= MAX_LINES)
            return CartRevalidationResponse(
                values.map { value ->
                    val row = value.jsonObject
                    // Each row must have exactly these nine keys, so an extra or missing key fails
                    // the whole reply.
                    check(
                        row.keys ==
                            setOf(
                                "variantId",
                                "exists",
                                "issue",
                                "productName",
                                "presentation",
                                "priceCop",
                                "image",
                                "requiresPrescription",
                                "availability",
                            ),
                    )
                    val variantID = row["variantId"]?.jsonPrimitive?.content ?: error("invalid")
                    // The id must parse as a UUID. The original string is kept, not a reformatted
                    // one.
                    check(runCatching { UUID.fromString(variantID) }.isSuccess)
                    val exists = row["exists"]?.jsonPrimitive?.content?.toBooleanStrictOrNull() ?: error("invalid")
                    val issue =
                        when (val wire = row["issue"]) {
                            // An explicit JSON null means no value, while an absent key is an
                            // error. The same split is used for price, availability, image and the
                            // nullable helpers.
                            JsonNull -> null
                            null -> error("invalid")
                            else ->
                                when (wire.jsonPrimitive.content) {
                                    "agotado" -> CartLineIssue.SOLD_OUT
                                    "retirado" -> CartLineIssue.RETIRED
                                    else -> error("invalid")
                                }
                        }
                    val price =
                        when (val wire = row["priceCop"]) {
                            JsonNull -> null
                            null -> error("invalid")
                            else ->
                                wire.jsonPrimitive.content.toLongOrNull()?.takeIf { it >= 0 } ?: error("invalid")
                        }
                    val availability =
                        when (val wire = row["availability"]) {
                            JsonNull -> null
                            null -> error("invalid")
                            else ->
                                PublicAvailability.fromWire(wire.jsonPrimitive.content) ?: error("invalid")
                        }
                    val imageUrl =
                        when (val wire = row["image"]) {
                            JsonNull -> null
                            null -> error("invalid")
                            else -> {
                                val image = wire.jsonObject
                                check(image.keys == setOf("storagePath", "altText"))
                                val path = image["storagePath"]?.jsonPrimitive?.content ?: error("invalid")
                                // Rejects an empty path and any empty segment. For example,
                                // "a//b.jpg", "/a.jpg" and "a/" all fail.
                                check(path.split('/').all { it.isNotEmpty() })
                                "${baseUrl.toString().trimEnd('/')}/storage/v1/object/public/product-images/$path"
                            }
                        }
                    // A missing variant must be reported as retired; an existing one must not be.
                    check((exists && issue != CartLineIssue.RETIRED) || (!exists && issue == CartLineIssue.RETIRED))
                    CartRevalidationLine(
                        variantID = variantID,
                        exists = exists,
                        issue = issue,
                        productName = row.nullableString("productName"),
                        presentation = row.nullableString("presentation"),
                        priceCop = price,
                        imageUrl = imageUrl,
                        requiresPrescription = row.nullableBool("requiresPrescription"),
                        availability = availability,
                    )
                },
            )
        } catch (error: CatalogRepositoryError) {
            throw error
        } catch (error: Throwable) {
            throw CatalogRepositoryError.InvalidResponse
        }
    }

    /**
     * The text is trimmed. "  Syrup " becomes "Syrup", and an empty or whitespace-only string is
     * rejected rather than mapped to null.
     */
    private fun JsonObject.nullableString(name: String): String? =
        when (val value = this[name]) {
            JsonNull -> null
            null -> error("invalid")
            else ->
                value.jsonPrimitive.content.trim().takeIf { it.isNotEmpty() } ?: error("invalid")
        }

    /**
     * Only the exact texts "true" and "false" are accepted. "True" or "1" fail.
     */
    private fun JsonObject.nullableBool(name: String): Boolean? =
        when (val value = this[name]) {
            JsonNull -> null
            null -> error("invalid")
            else -> value.jsonPrimitive.content.toBooleanStrictOrNull() ?: error("invalid")
        }

    private companion object {
        val json = Json { ignoreUnknownKeys = false }
        /**
         * This limit applies both to the lines sent and to the rows accepted back.
         */
        const val MAX_LINES = 100
    }
}
