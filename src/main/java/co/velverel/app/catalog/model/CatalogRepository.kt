/*
 * Catalog data source with suspending calls; implementers must supply search, while filters
 * defaults to empty options and getProduct throws InvalidResponse.
 */
package co.velverel.app.catalog.model

import java.util.UUID

interface CatalogRepository {
    suspend fun filters(): CatalogFilterOptions = CatalogFilterOptions()

    suspend fun search(query: CatalogQuery): CatalogPage

    suspend fun getProduct(id: UUID): CatalogProductDetail? = throw CatalogRepositoryError.InvalidResponse
}
