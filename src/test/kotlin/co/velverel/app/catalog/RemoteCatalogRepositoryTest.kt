/*
 * Calls RemoteCatalogRepository and StrictCatalogDecoder directly against a StubServer, with no
 * Android runner. It checks cursor paging and combined filters in search, product detail decoding,
 * a product id that yields null, and the decoder's refusal of bodies that break the expected
 * shape. Paging works by putting the nextCursor of one result into a copy of the same query.
 */
package co.velverel.app.catalog

import co.velverel.app.BuildConfig
import co.velverel.app.catalog.data.RemoteCatalogRepository
import co.velverel.app.catalog.data.StrictCatalogDecoder
import co.velverel.app.catalog.model.CatalogQuery
import co.velverel.app.catalog.model.CatalogRepositoryError
import co.velverel.app.catalog.model.ProductKind
import co.velverel.app.catalog.model.Species
import co.velverel.app.network.RpcTransport
import co.velverel.stubs.StubServer
import java.net.URI
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RemoteCatalogRepositoryTest {
    private val server = StubServer(0).start()
    private val base = URI(server.baseUrl)
    private val repository = RemoteCatalogRepository(base, RpcTransport(base, BuildConfig.SUPABASE_PUBLISHABLE_KEY))

    @After
    fun stop() = server.stop()

    @Test
    fun searchFiltersAndPages() = runBlocking {
        val query = CatalogQuery(species = Species.DOG, kind = ProductKind.FOOD, limit = 2)
        val first = repository.search(query)
        // With limit 2 and three matches, the second page holds one item and a null cursor.
        val second = repository.search(query.copy(cursor = first.nextCursor))
        assertEquals(2, first.items.size)
        assertNull(second.nextCursor)
        assertEquals(
            listOf("Croquetas Adulto Raza Mediana", "Snacks Dentales", "Galletas de Entrenamiento"),
            (first.items + second.items).map { it.name },
        )
        // The brand filter takes the option's value, found here by its label.
        val brand = repository.filters().brands.single { it.label == "Nutrican" }
        val pollo = repository.search(CatalogQuery(brandId = brand.value, flavor = "Pollo")).items
        assertEquals(listOf("Croquetas Adulto Raza Mediana", "Snacks Dentales"), pollo.map { it.name })
    }

    @Test
    fun productDetailAndRetiredProduct() = runBlocking {
        val detail = repository.getProduct(UUID.fromString("a0000000-0000-4000-8000-000000000001"))!!
        assertEquals(listOf("Pollo · 2 kg", "Pollo · 8 kg", "Cordero · 2 kg"), detail.variants.map { it.presentation })
        // The product has several variant prices, 52000 is the lowest of them, and there is no
        // medicine data.
        assertTrue(detail.product.hasPriceRange && detail.product.minimumPriceCop == 52000L && detail.medicine == null)
        // Image paths are resolved against the base URL under the public product-images storage
        // path.
        assertEquals("$base/storage/v1/object/public/product-images/productos/01.jpg", detail.product.imageUrl.toString())
        assertTrue(repository.getProduct(UUID.fromString("a0000000-0000-4000-8000-000000000011"))!!.medicine!!.requiresPrescription)
        // This id comes back as null rather than as an error.
        assertNull(repository.getProduct(UUID.fromString("a0000000-0000-4000-8000-000000000028")))
    }

    @Test
    fun decoderRejectsWrongApiVersionAndExtraKeys() {
        // The first two bodies are search results, one with a wrong version and one with an extra
        // total key, and they go to decode. The third is a detail body with an extra key and goes
        // to decodeProductDetail, chosen by index < 2.
        listOf(
            """{"apiVersion":"v2","data":[],"nextCursor":null}""",
            """{"apiVersion":"v1","data":[],"nextCursor":null,"total":0}""",
            """{"apiVersion":"v1","data":{"id":"x"},"extra":1}""",
        ).forEachIndexed { index, body ->
            assertThrows(CatalogRepositoryError.InvalidResponse::class.java) {
                if (index < 2) StrictCatalogDecoder().decode(body, base) else StrictCatalogDecoder().decodeProductDetail(body, base)
            }
        }
    }
}
