/*
 * Runs CatalogViewModel against RemoteCatalogRepository and a StubServer through first load,
 * paging, a kind filter, a search and a retry after the server stops. The await extension idles
 * the main looper, tests the state and sleeps 10 ms, for up to 1000 rounds. This lets each step
 * wait for the model's asynchronous work before asserting. The SavedStateHandle is kept so the
 * test can read what the model writes into it.
 */
package co.velverel.app.catalog

import android.app.Application
import android.os.Looper
import androidx.lifecycle.SavedStateHandle
import co.velverel.app.BuildConfig
import co.velverel.app.catalog.data.RemoteCatalogRepository
import co.velverel.app.catalog.model.ProductKind
import co.velverel.app.catalog.presentation.CatalogEmptyReason
import co.velverel.app.catalog.presentation.CatalogFailure
import co.velverel.app.catalog.presentation.CatalogPhase
import co.velverel.app.catalog.presentation.CatalogUiState
import co.velverel.app.catalog.presentation.CatalogViewModel
import co.velverel.app.network.RpcTransport
import co.velverel.stubs.StubServer
import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CatalogViewModelTest {
    private fun CatalogViewModel.await(check: (CatalogUiState) -> Boolean): CatalogUiState {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check(state.value)) return state.value
            Thread.sleep(10)
        }
        fail("state ${state.value}")
        // fail always throws; this line only gives the function an ending that type-checks for its
        // return value.
        throw AssertionError()
    }

    @Test
    fun reloadPagingFiltersAndOfflineFailure() {
        val server = StubServer(0).start()
        val base = URI(server.baseUrl)
        val handle = SavedStateHandle()
        val model = CatalogViewModel(RemoteCatalogRepository(base, RpcTransport(base, BuildConfig.SUPABASE_PUBLISHABLE_KEY)), handle)
        val first = model.await { it.phase == CatalogPhase.Content && it.filterOptions != null }
        // The first page holds 24 items, and filter options must also have arrived.
        assertEquals(24, first.items.size)
        model.loadMore()
        // One loadMore brings the total to 27 with no cursor left.
        assertEquals(27, model.await { it.nextCursor == null && !it.isLoadingMore }.items.size)
        model.setKind(ProductKind.MEDICINE)
        val medicine = model.await { it.phase == CatalogPhase.Content }
        assertEquals(List(3) { ProductKind.MEDICINE }, medicine.items.map { it.kind })
        assertEquals("medicine", handle.get<String>("catalog.kind"))
        // On submit, the draft's extra spaces are trimmed and collapsed to single spaces, as the
        // assertion below shows.
        model.updateSearchDraft("  zz   top ")
        model.submitSearch()
        assertEquals("zz top", model.await { it.phase != CatalogPhase.Loading }.searchDraft)
        // Nothing matches, so the phase is Empty with reason Filtered, not a failure.
        assertEquals(CatalogPhase.Empty(CatalogEmptyReason.Filtered), model.state.value.phase)
        server.stop()
        // With the server stopped, the retry cannot connect and ends in the Offline failure.
        model.retry()
        model.await { it.phase == CatalogPhase.Failure(CatalogFailure.Offline) }
    }
}
