/*
 * Replacement backend (stand-in, not the real service): the public catalog RPCs search, filters,
 * product detail and cart revalidation, computed from the seed catalog in stubs/data/catalog.json,
 * and the products' photos (placeholders in stubs/data/product-images/, under their storagePath).
 * StubCatalog is also the lookup the other areas' endpoints use for product names and prices.
 */
package co.velverel.stubs

import java.io.File
import java.text.Normalizer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

@Serializable
internal class SeedImage(val storagePath: String, val altText: String)

@Serializable
internal class SeedVariant(
    val id: String, val sku: String, val flavor: String?, val sizeValue: Double?, val sizeUnit: String?,
    val priceCop: Long, val availability: String, val requiresPrescription: Boolean,
) {
    /** The size as the app prints it ("2 kg", "1 unidad"); also the size filter's value. */
    val size: String? get() = sizeValue?.let { "${if (it % 1.0 == 0.0) it.toLong() else it} ${if (sizeUnit == "unit") "unidad" else sizeUnit}" }
    val presentation: String get() = listOfNotNull(flavor, size).joinToString(" · ").ifEmpty { "Presentación estándar" }
}

@Serializable
internal class SeedProduct(
    val id: String, val name: String, val description: String?, val brandId: String?, val kind: String,
    val species: List<String>, val image: SeedImage?, val medicine: JsonObject?, val retired: Boolean = false,
    val variants: List<SeedVariant>,
)

@Serializable
internal class SeedBrand(val id: String, val name: String)

@Serializable
internal class SeedCatalog(val brands: List<SeedBrand>, val products: List<SeedProduct>)

/** The seed catalog, read once from stubs/data/catalog.json under the working directory. */
internal object StubCatalog {
    val data: SeedCatalog = Json { ignoreUnknownKeys = true }.decodeFromString(File("stubs/data/catalog.json").readText())

    fun product(id: String) = data.products.firstOrNull { it.id.equals(id, true) }

    /** The product and variant behind [variantId], retired ones included (see `retired`). */
    fun variant(variantId: String): Pair<SeedProduct, SeedVariant>? =
        data.products.firstNotNullOfOrNull { p -> p.variants.firstOrNull { it.id.equals(variantId, true) }?.let { p to it } }

    fun brandName(product: SeedProduct) = data.brands.firstOrNull { it.id == product.brandId }?.name
}

private fun folded(text: String) = Normalizer.normalize(text, Normalizer.Form.NFD).replace(Regex("\\p{M}"), "").lowercase()

private fun SeedImage?.json() = this?.let { Json.encodeToJsonElement(it) } ?: JsonNull

private fun SeedProduct.summary() = buildJsonObject {
    put("id", id)
    put("name", name)
    put("description", description)
    put("brandName", StubCatalog.brandName(this@summary))
    put("kind", kind)
    put("species", JsonArray(species.map(::JsonPrimitive)))
    put("image", image.json())
    put("minimumPriceCop", variants.minOf { it.priceCop })
    put("hasPriceRange", variants.map { it.priceCop }.distinct().size > 1)
    put("variantCount", variants.size)
    put("availability", listOf("disponible", "pocas_unidades").firstOrNull { a -> variants.any { it.availability == a } } ?: "agotado")
}

private fun options(pairs: List<Pair<String, String>>) = JsonArray(
    pairs.distinctBy { it.first }.sortedBy { it.second }.map { (value, label) -> buildJsonObject { put("value", value); put("label", label) } },
)

internal fun catalogRoutes(server: StubServer) {
    val live = { StubCatalog.data.products.filterNot { it.retired } }
    server.route("POST", "/rest/v1/rpc/search_public_catalog_v2") { request ->
        fun arg(key: String) = request.json[key]?.takeUnless { it is JsonNull }?.jsonPrimitive?.content
        val text = arg("p_search")?.let(::folded)
        val hits = live().filter { p ->
            (text == null || folded("${p.name} ${p.description.orEmpty()} ${StubCatalog.brandName(p).orEmpty()}").contains(text)) &&
                arg("p_species").let { it == null || it in p.species } &&
                arg("p_kind").let { it == null || it == p.kind } &&
                arg("p_brand_id").let { it == null || it == p.brandId } &&
                arg("p_size").let { size -> size == null || p.variants.any { it.size == size } } &&
                arg("p_flavor").let { flavor -> flavor == null || p.variants.any { it.flavor == flavor } }
        }
        val limit = arg("p_limit")?.toInt() ?: 24
        val from = arg("p_cursor")?.toInt() ?: 0
        StubResponse.json(buildJsonObject {
            put("apiVersion", "v1")
            put("data", JsonArray(hits.drop(from).take(limit).map { it.summary() }))
            put("nextCursor", if (from + limit < hits.size) "${from + limit}" else null)
        })
    }
    server.route("POST", "/rest/v1/rpc/get_public_catalog_filters_v1") {
        val products = live()
        val variants = products.flatMap { it.variants }
        StubResponse.json(buildJsonObject {
            put("apiVersion", "v1")
            put("brands", options(products.mapNotNull { p -> StubCatalog.brandName(p)?.let { p.brandId!! to it } }))
            put("sizes", options(variants.mapNotNull { v -> v.size?.let { it to it } }))
            put("flavors", options(variants.mapNotNull { v -> v.flavor?.let { it to it } }))
        })
    }
    server.route("POST", "/rest/v1/rpc/get_public_product_v1") { request ->
        val product = StubCatalog.product(request.json.getValue("p_product_id").jsonPrimitive.content)?.takeUnless { it.retired }
        StubResponse.json(buildJsonObject {
            put("apiVersion", "v1")
            put("data", product?.let { p ->
                JsonObject(p.summary() + mapOf("variants" to Json.encodeToJsonElement(p.variants), "medicine" to (p.medicine ?: JsonNull)))
            } ?: JsonNull)
        })
    }
    server.route("POST", "/rest/v1/rpc/revalidate_public_cart_v1") { request ->
        val rows = request.json.getValue("p_lines").jsonArray.map { line ->
            val id = line.jsonObject.getValue("variantId").jsonPrimitive.content
            val found = StubCatalog.variant(id)?.takeUnless { it.first.retired }
            val variant = found?.second
            buildJsonObject {
                put("variantId", id)
                put("exists", found != null)
                put("issue", if (variant == null) "retirado" else "agotado".takeIf { variant.availability == it })
                put("productName", found?.first?.name)
                put("presentation", variant?.presentation)
                put("priceCop", variant?.priceCop)
                put("image", found?.first?.image.json())
                put("requiresPrescription", variant?.requiresPrescription)
                put("availability", variant?.availability)
            }
        }
        StubResponse.json(buildJsonObject { put("apiVersion", "v1"); put("data", JsonArray(rows)) })
    }
    StubCatalog.data.products.mapNotNull { it.image?.storagePath }.forEach { path ->
        server.route("GET", "/storage/v1/object/public/product-images/$path", keyed = false) {
            StubResponse(200, contentType = "image/jpeg", bytes = File("stubs/data/product-images/$path").readBytes())
        }
    }
}
