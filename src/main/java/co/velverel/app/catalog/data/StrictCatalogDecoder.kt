/*
 * Turns catalog API response bodies into catalog model objects, rejecting anything that breaks the
 * expected shape. Each public entry point parses the body into a JSON tree, checks the envelope
 * and the "v1" version, then hands each object to the private mappers for products, images,
 * variants and medicine. The mappers read fields through small extension getters, and each getter
 * fails through invalid() when a key is absent or a value has the wrong type, length or range.
 * Every failure surfaces to callers as CatalogRepositoryError.InvalidResponse.
 */
package co.velverel.app.catalog.data

import co.velverel.app.catalog.model.CatalogMedicine
import co.velverel.app.catalog.model.CatalogPage
import co.velverel.app.catalog.model.CatalogProduct
import co.velverel.app.catalog.model.CatalogProductDetail
import co.velverel.app.catalog.model.CatalogRepositoryError
import co.velverel.app.catalog.model.CatalogVariant
import co.velverel.app.catalog.model.ProductKind
import co.velverel.app.catalog.model.PublicAvailability
import co.velverel.app.catalog.model.SizeUnit
import co.velverel.app.catalog.model.Species

import java.net.URI
import java.util.UUID

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

class StrictCatalogDecoder {
    private val json = Json {
        ignoreUnknownKeys = false
        explicitNulls = true
        coerceInputValues = false
    }

    /**
     * Parses a page of products. A CatalogRepositoryError is rethrown unchanged, and any other
     * throwable, such as a failed require or a parse error, is replaced with InvalidResponse.
     */
    fun decode(body: String, baseUrl: URI): CatalogPage = try {
        val root = json.parseToJsonElement(body).obj()
        root.requireOnly(CatalogContract.envelopeKeys)
        // The value is trimmed and must be 1 to 2 characters long before the comparison, so " v1 "
        // is accepted and "v2" fails.
        require(root.requiredString("apiVersion", 1, 2) == "v1")
        CatalogPage(root.requiredArray("data").map { element ->
            element.obj().run {
                requireOnly(CatalogContract.productKeys)
                mapProduct(this, baseUrl)
            }
        }, root.optionalString("nextCursor", 500))
    } catch (error: CatalogRepositoryError) {
        throw error
    } catch (error: Throwable) {
        throw CatalogRepositoryError.InvalidResponse
    }

    /**
     * Parses one product with its variants and optional medicine data, and uses the same error
     * conversion as decode.
     */
    fun decodeProductDetail(body: String, baseUrl: URI): CatalogProductDetail? { return try {
        val root = json.parseToJsonElement(body).obj()
        root.requireOnly(setOf("apiVersion", "data"))
        require(root.requiredString("apiVersion", 1, 2) == "v1")
        val value = root["data"] ?: invalid()
        // An explicit null under data makes the function return null, which is how an absent
        // product reaches the caller. A missing data key is still invalid.
        if (value == JsonNull) return null
        val detail = value.obj()
        detail.requireOnly(CatalogContract.detailKeys)
        val product = mapProduct(detail, baseUrl)
        val variants = detail.requiredArray("variants").map { it.obj().run(::mapVariant) }
        // The variant list must not be empty, and its size must equal the product's variantCount.
        // For example, a count of 3 with two variants is rejected.
        require(variants.isNotEmpty() && variants.size == product.variantCount)
        val medicine = (detail["medicine"] ?: invalid()).takeUnless { it == JsonNull }
            ?.obj()
            ?.run(::mapMedicine)
        // Medicine data must be non-null exactly when the product kind's wire value is "medicine",
        // and null for every other kind.
        require((product.kind.wireValue == "medicine") == (medicine != null))
        CatalogProductDetail(product, variants, medicine)
    } catch (error: CatalogRepositoryError) {
        throw error
    } catch (error: Throwable) {
        throw CatalogRepositoryError.InvalidResponse
    }
    }

    private fun mapProduct(value: JsonObject, baseUrl: URI): CatalogProduct {
        // Ids are limited to 36 characters and must match the full 8-4-4-4-12 hex layout before
        // UUID.fromString is called.
        val id = value.requiredString("id", 1, 36)
        require(UUID_PATTERN.matches(id))
        val species = value.requiredArray("species").map {
            Species.fromWire(it.requiredPrimitiveString()) ?: invalid()
        }
        // At least one species is required, and duplicates are rejected.
        require(species.isNotEmpty() && species.distinct().size == species.size)
        val image = (value["image"] ?: invalid()).takeUnless { it == JsonNull }?.obj()?.run { mapImage(this, baseUrl) }
        val price = value.requiredInteger("minimumPriceCop")
        val variants = value.requiredInteger("variantCount")
        // The upper bound is 2^53, so every accepted price can be stored exactly in a double.
        require(price in 0 until 9_007_199_254_740_992L)
        // The range keeps the later toInt() conversion lossless.
        require(variants in 1..Int.MAX_VALUE.toLong())
        return CatalogProduct(
            id = UUID.fromString(id),
            name = value.requiredString("name", 1, 240),
            description = value.nullableString("description", 4000),
            brandName = value.nullableString("brandName", 160),
            kind = ProductKind.fromWire(value.requiredString("kind", 1, 32)) ?: invalid(),
            species = species,
            imageUrl = image?.first,
            imageAltText = image?.second,
            minimumPriceCop = price,
            hasPriceRange = value.requiredBoolean("hasPriceRange"),
            variantCount = variants.toInt(),
            availability = PublicAvailability.fromWire(value.requiredString("availability", 1, 32)) ?: invalid(),
        )
    }

    /**
     * Builds a public storage URL from the image's storagePath and pairs it with the alt text.
     */
    private fun mapImage(value: JsonObject, baseUrl: URI): Pair<URI, String> {
        value.requireOnly(CatalogContract.imageKeys)
        val segments = value.requiredString("storagePath", 1, 500)
            .split('/')
        // Leading, trailing or doubled slashes produce empty segments, so such paths are rejected.
        require(segments.all { it.isNotEmpty() })
        val path = segments
            .joinToString("/") { URI(null, null, it, null).rawPath }
        // Trailing slashes are trimmed from the base so that the joined URL contains exactly one
        // slash at the seam.
        val base = baseUrl.toString().trimEnd('/')
        return URI("$base/storage/v1/object/public/product-images/$path") to
            value.requiredString("altText", 3, 240)
    }

    private fun mapVariant(value: JsonObject): CatalogVariant {
        value.requireOnly(CatalogContract.variantKeys)
        val id = value.requiredString("id", 1, 36)
        require(UUID_PATTERN.matches(id))
        val quantity = value.nullableNumber("sizeValue")
        val unit = value.nullableWire("sizeUnit") { SizeUnit.fromWire(it) }
        // sizeValue and sizeUnit must both be null or both be set, and a set size must be greater
        // than zero.
        require((quantity == null) == (unit == null) && (quantity == null || quantity > 0))
        val price = value.requiredInteger("priceCop")
        require(price in 0 until 9_007_199_254_740_992L)
        return CatalogVariant(
            id = UUID.fromString(id),
            sku = value.requiredString("sku", 1, 120),
            flavor = value.nullableString("flavor", 160),
            sizeValue = quantity,
            sizeUnit = unit,
            priceCop = price,
            availability = PublicAvailability.fromWire(value.requiredString("availability", 1, 32)) ?: invalid(),
            requiresPrescription = value.requiredBoolean("requiresPrescription"),
        )
    }

    private fun mapMedicine(value: JsonObject): CatalogMedicine {
        value.requireOnly(CatalogContract.medicineKeys)
        return CatalogMedicine(
            value.requiredString("icaRegistration", 1, 100),
            value.requiredString("saleCondition", 1, 100),
            value.requiredBoolean("requiresPrescription"),
        )
    }

    /**
     * Only rejects extra keys. Missing keys are caught later by the individual getters.
     */
    private fun JsonObject.requireOnly(allowed: Set<String>) {
        require((keys - allowed).isEmpty())
    }

    private fun JsonObject.requiredArray(key: String) = (this[key] ?: invalid()).jsonArray

    private fun JsonObject.requiredString(key: String, minimum: Int, maximum: Int): String {
        // Trimming happens before the length check, so a value made only of whitespace fails a
        // minimum of 1.
        val text = (this[key] ?: invalid()).requiredPrimitiveString().trim()
        require(text.length in minimum..maximum)
        return text
    }

    /**
     * The key must be present. Null yields null, and a non-null value must be 1 to maximum
     * characters after trimming.
     */
    private fun JsonObject.optionalString(key: String, maximum: Int): String? {
        val element = this[key] ?: invalid()
        if (element == JsonNull) return null
        val text = element.requiredPrimitiveString().trim()
        require(text.length in 1..maximum)
        return text
    }

    private fun JsonObject.nullableString(key: String, maximum: Int): String? {
        val element = this[key] ?: invalid()
        if (element == JsonNull) return null
        val text = element.requiredPrimitiveString().trim()
        require(text.length in 1..maximum)
        return text
    }

    private fun JsonObject.requiredInteger(key: String): Long {
        val primitive = (this[key] ?: invalid()).jsonPrimitive
        // Quoted numbers are rejected, and so are decimals and exponents such as "1.0" or "1e3". A
        // run of digits too large for a Long passes the pattern but fails toLongOrNull.
        require(!primitive.isString && INTEGER_PATTERN.matches(primitive.content))
        return primitive.content.toLongOrNull() ?: invalid()
    }

    private fun JsonObject.requiredBoolean(key: String): Boolean =
        (this[key] ?: invalid()).jsonPrimitive.booleanOrNull ?: invalid()

    private fun JsonObject.nullableNumber(key: String): Double? {
        val element = this[key] ?: invalid()
        if (element == JsonNull) return null
        val primitive = element.jsonPrimitive
        // Quoted numbers are rejected. Unlike requiredInteger, decimals and exponents are accepted
        // here.
        require(!primitive.isString)
        return primitive.content.toDoubleOrNull() ?: invalid()
    }

    private fun <T : Any> JsonObject.nullableWire(key: String, mapper: (String) -> T?): T? {
        val element = this[key] ?: invalid()
        if (element == JsonNull) return null
        // A non-null value that the mapper does not recognise is an error rather than a null.
        return mapper(element.requiredPrimitiveString()) ?: invalid()
    }

    private fun JsonElement.obj() = this as? JsonObject ?: invalid()

    private fun JsonElement.requiredPrimitiveString(): String {
        val primitive = this as? JsonPrimitive ?: invalid()
        // JsonNull, numbers and booleans are primitives but not strings, so all of them are
        // rejected here.
        require(primitive.isString)
        return primitive.content
    }

    private companion object {
        val UUID_PATTERN = Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")
        /**
         * Allows an optional minus sign followed by digits, with no plus sign. Leading zeros pass.
         */
        val INTEGER_PATTERN = Regex("^-?[0-9]+$")

        /**
         * Returns Nothing, so it can be used on the right-hand side of an elvis operator.
         */
        fun invalid(): Nothing = throw CatalogRepositoryError.InvalidResponse
    }
}
