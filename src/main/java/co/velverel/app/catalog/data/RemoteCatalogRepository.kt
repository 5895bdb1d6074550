/*
 * Implements CatalogRepository by calling named remote procedures through RpcTransport. The
 * response bytes are turned into UTF-8 text and handed to strict decoders. Search and product
 * detail go through StrictCatalogDecoder together with baseUrl, and filter options go through
 * decodeCatalogFilters. Decoder and transport errors propagate to the caller unchanged.
 */
package co.velverel.app.catalog.data

import co.velverel.app.catalog.model.CatalogFilterOptions
import co.velverel.app.catalog.model.CatalogPage
import co.velverel.app.catalog.model.CatalogProductDetail
import co.velverel.app.catalog.model.CatalogQuery
import co.velverel.app.catalog.model.CatalogRepository
import co.velverel.app.catalog.model.CatalogRepositoryError
import co.velverel.app.network.RpcTransport
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.net.URI
import java.util.UUID

class RemoteCatalogRepository(
    private val baseUrl: URI,
    private val transport: RpcTransport,
    private val decoder: StrictCatalogDecoder = StrictCatalogDecoder(),
) : CatalogRepository {
    override suspend fun search(query: CatalogQuery): CatalogPage {
        // Out-of-range limits, such as 0 or 49, throw before any network call. They reuse the
        // InvalidResponse error.
        if (query.limit !in 1..48) throw CatalogRepositoryError.InvalidResponse
        return decoder.decode(
            body = transport.execute("search_public_catalog_v2", buildJsonObject {
                // Null fields are written as JSON null, so every parameter key is always sent and
                // absent filters arrive as explicit nulls.
                put("p_search", query.search)
                put("p_species", query.species?.wireValue)
                put("p_kind", query.kind?.wireValue)
                put("p_brand_id", query.brandId)
                put("p_size", query.size)
                put("p_flavor", query.flavor)
                put("p_limit", query.limit)
                put("p_cursor", query.cursor)
            }).decodeToString(),
            baseUrl = baseUrl,
        )
    }

    /**
     * The procedure takes no parameters, so an empty JSON object is sent as its arguments.
     */
    override suspend fun filters(): CatalogFilterOptions = decodeCatalogFilters(
        transport.execute("get_public_catalog_filters_v1", buildJsonObject {}).decodeToString(),
    )

    override suspend fun getProduct(id: UUID): CatalogProductDetail? =
        decoder.decodeProductDetail(
            body = transport.execute("get_public_product_v1", buildJsonObject {
                // The UUID is sent in its standard hyphenated string form.
                put("p_product_id", id.toString())
            }).decodeToString(),
            baseUrl = baseUrl,
        )
}
