/*
 * Drives a paged product catalog screen: the search text and filters are stored in
 * SavedStateHandle, restored at construction, and turned into a CatalogQuery for the repository.
 * Every query change goes through reload, which bumps a generation counter and cancels in-flight
 * page work. Each response checks the generation it captured before writing, so only the newest
 * query's results reach the state flow. loadMore appends continuation pages using the last cursor,
 * while filter options load on their own job with separate loading and error flags.
 */
package co.velverel.app.catalog.presentation

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import co.velverel.app.catalog.model.CatalogPage
import co.velverel.app.catalog.model.CatalogQuery
import co.velverel.app.catalog.model.CatalogRepository
import co.velverel.app.catalog.model.CatalogRepositoryError
import co.velverel.app.catalog.model.CatalogSelection
import co.velverel.app.catalog.model.ProductKind
import co.velverel.app.catalog.model.Species
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds the catalog browsing state. Search input is debounced before querying.
 */
class CatalogViewModel(
    private val repository: CatalogRepository,
    private val savedStateHandle: SavedStateHandle,
) : ViewModel() {
    /**
     * An absent key yields an empty string, which currentQuery later sends as a null search.
     */
    private val submittedSearch = savedStateHandle.get<String>(KEY_SEARCH).orEmpty()
    /**
     * An absent key leaves the filter null, meaning no species restriction.
     */
    private val initialSpecies = savedStateHandle.get<String>(KEY_SPECIES)?.let { Species.fromWire(it) }
    private val initialKind = savedStateHandle.get<String>(KEY_KIND)?.let { ProductKind.fromWire(it) }
    private val mutableState = MutableStateFlow(
        CatalogUiState(
            searchDraft = submittedSearch,
            selectedSpecies = initialSpecies,
            selectedKind = initialKind,
            brandId = savedStateHandle.get<String>("catalog.brand"),
            size = savedStateHandle.get<String>("catalog.size"),
            flavor = savedStateHandle.get<String>("catalog.flavor"),
        ),
    )

    /** Current catalog state. */
    val state: StateFlow<CatalogUiState> = mutableState.asStateFlow()

    /**
     * The normalized text actually sent in queries; it can differ from searchDraft while the user
     * is still typing.
     */
    private var confirmedSearch = submittedSearch
    /**
     * Incremented on every new query or draft edit; async results that captured an older value are
     * discarded.
     */
    private var generation = 0
    private var loadJob: Job? = null
    private var pageJob: Job? = null
    private var searchJob: Job? = null
    private var filtersJob: Job? = null

    /**
     * These calls must come after the fields above are set, because currentQuery reads
     * mutableState and confirmedSearch.
     */
    init {
        // Start product and filter requests together; filter failures are tracked separately.
        reload()
        loadFilters()
    }

    /** Stores the field text, cancels older search work, and waits before querying. */
    fun updateSearchDraft(value: String) {
        // Limit the draft to 120 code points.
        val bounded = value.substring(0, value.offsetByCodePoints(0, minOf(120, value.codePointCount(0, value.length))))
        mutableState.update { it.copy(searchDraft = bounded) }
        searchJob?.cancel()
        // Bumping the generation now makes any response still in flight for the previous query
        // stale before the debounced search even starts.
        generation += 1
        loadJob?.cancel()
        pageJob?.cancel()
        // The old results are cleared immediately, so they are not shown for text that no longer
        // matches.
        mutableState.update {
            it.copy(
                phase = CatalogPhase.Loading,
                items = emptyList(),
                nextCursor = null,
                isLoadingMore = false,
            )
        }

        searchJob = viewModelScope.launch {
            // If another keystroke arrives within 300 ms, the cancel above drops this job before
            // performSearch runs.
            delay(300L)
            performSearch()
        }
    }

    /** Runs the query immediately without waiting for the debounce. */
    fun submitSearch() {
        // Cancelling the pending debounce keeps the same query from running twice.
        searchJob?.cancel()
        performSearch()
    }

    private fun performSearch() {
        // For example, "  dry   food " becomes "dry food", and all-whitespace input becomes empty.
        confirmedSearch = mutableState.value.searchDraft.normalizedSearch()
        savedStateHandle[KEY_SEARCH] = confirmedSearch
        // Writes the normalized text back into the field so the draft matches what was searched.
        mutableState.update { it.copy(searchDraft = confirmedSearch) }
        reload()
    }

    /** Applies a species filter while keeping the other filters. */
    fun setSpecies(species: Species?) = applyFilters(
        mutableState.value.selection.copy(species = species),
    )

    /** Applies a product category immediately while preserving the current search query. */
    fun setKind(kind: ProductKind?) = applyFilters(
        mutableState.value.selection.copy(kind = kind),
    )

    /** Persists and applies every catalog filter at once, then searches. */
    fun applyFilters(selection: CatalogSelection) {
        searchJob?.cancel()
        // Null values are stored too, so a cleared filter is restored as absent.
        savedStateHandle[KEY_SPECIES] = selection.species?.wireValue
        savedStateHandle[KEY_KIND] = selection.kind?.wireValue
        savedStateHandle["catalog.brand"] = selection.brandId
        savedStateHandle["catalog.size"] = selection.size
        savedStateHandle["catalog.flavor"] = selection.flavor
        mutableState.update {
            it.copy(
                selectedSpecies = selection.species,
                selectedKind = selection.kind,
                brandId = selection.brandId,
                size = selection.size,
                flavor = selection.flavor,
            )
        }
        // performSearch also reads searchDraft, so any unconfirmed draft text is submitted along
        // with the filters.
        performSearch()
    }

    /** Removes every filter and clears the search field. */
    fun clearFilters() {
        // The draft is emptied first so that performSearch, called inside applyFilters, confirms
        // an empty search.
        mutableState.update { it.copy(searchDraft = "") }
        applyFilters(CatalogSelection())
    }

    /** Loads the filter options without touching the product list. */
    fun loadFilters() {
        // Skips the call while a request is active; a finished or failed job allows a new attempt.
        if (filtersJob?.isActive == true) return
        mutableState.update { it.copy(filtersLoading = true, filtersFailed = false) }
        filtersJob = viewModelScope.launch {
            try {
                val options = repository.filters()
                mutableState.update { it.copy(filterOptions = options, filtersLoading = false) }
            } catch (cause: CancellationException) {
                // Rethrown so that cancellation of viewModelScope is not reported as a filter
                // error.
                throw cause
            } catch (_: Exception) {
                mutableState.update { it.copy(filtersLoading = false, filtersFailed = true) }
            }
        }
    }

    /** Reloads the first page. */
    fun retry() = reload()

    /** Requests one more page from the server-provided continuation token. */
    fun loadMore() {
        // A null cursor means there is no further page, or no first page has loaded yet.
        val cursor = mutableState.value.nextCursor ?: return
        if (pageJob?.isActive == true) return
        // If reload or a draft edit runs in the meantime, this page is stale, and reload has
        // already reset isLoadingMore.
        val expected = generation
        val query = currentQuery(cursor)
        mutableState.update { it.copy(isLoadingMore = true, pageFailure = null) }
        pageJob = viewModelScope.launch {
            runCatchingCatalog { repository.search(query) }
                .onSuccess { page ->
                    // Filter or search changes invalidate older continuation tokens.
                    if (generation == expected) appendPage(page)
                }
                .onFailure { cause ->
                    if (generation == expected) {
                        // The failure goes in a separate field, so the phase and the already
                        // loaded items stay visible.
                        mutableState.update { it.copy(isLoadingMore = false, pageFailure = cause.toFailure()) }
                    }
                }
        }
    }

    private fun reload() {
        // Pre-increment makes expected equal to the new generation value.
        val expected = ++generation
        loadJob?.cancel()
        pageJob?.cancel()
        // The query is built before launch, so it reflects the state at the time of the call.
        val query = currentQuery(cursor = null)
        mutableState.update {
            it.copy(
                phase = CatalogPhase.Loading,
                items = emptyList(),
                nextCursor = null,
                isLoadingMore = false,
                pageFailure = null,
            )
        }
        loadJob = viewModelScope.launch {
            runCatchingCatalog { repository.search(query) }
                .onSuccess { page ->
                    // A slow response must not overwrite the result of a newer query.
                    if (generation == expected) mutableState.update { current ->
                        val narrowed = query.search != null || query.species != null || query.kind != null ||
                            query.brandId != null || query.size != null || query.flavor != null
                        // narrowed is true when any search or filter is set. For example, an empty
                        // page with a species set gives Filtered, and an empty page with nothing
                        // set gives Catalog.
                        current.copy(
                            phase = if (page.items.isEmpty()) CatalogPhase.Empty(
                                reason = if (narrowed) {
                                    CatalogEmptyReason.Filtered
                                } else {
                                    CatalogEmptyReason.Catalog
                                },
                            ) else CatalogPhase.Content,
                            items = page.items,
                            nextCursor = page.nextCursor,
                        )
                    }
                }
                .onFailure { cause ->
                    if (generation == expected) mutableState.update {
                        // The item list stays empty from the reset above.
                        it.copy(phase = CatalogPhase.Failure(cause.toFailure()))
                    }
                }
        }
    }

    private fun appendPage(page: CatalogPage) = mutableState.update { current ->
        // Drop products that are already in the list when a page repeats them.
        val existing = current.items.mapTo(mutableSetOf()) { it.id }
        // The set also absorbs ids from the new page itself, so items [1,2] plus a page [2,3,3]
        // gives [1,2,3].
        current.copy(
            items = current.items + page.items.filter { existing.add(it.id) },
            nextCursor = page.nextCursor,
            isLoadingMore = false,
        )
    }

    /**
     * Reads the current state at the time of the call; a null cursor requests the first page.
     */
    private fun currentQuery(cursor: String?) = CatalogQuery(
        search = confirmedSearch.ifEmpty { null },
        species = mutableState.value.selectedSpecies,
        kind = mutableState.value.selectedKind,
        cursor = cursor,
        brandId = mutableState.value.brandId,
        size = mutableState.value.size,
        flavor = mutableState.value.flavor,
    )

    /** Rethrows cancellation and wraps every other failure in a [Result]. */
    private suspend fun runCatchingCatalog(block: suspend () -> CatalogPage): Result<CatalogPage> = try {
        Result.success(block())
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Throwable) {
        // Catching Throwable turns errors as well as exceptions into a failure result.
        Result.failure(cause)
    }

    /**
     * Matches against the repository error objects by equality; any other throwable maps to
     * Server.
     */
    private fun Throwable.toFailure(): CatalogFailure = when (this) {
        CatalogRepositoryError.Offline -> CatalogFailure.Offline
        CatalogRepositoryError.InvalidResponse -> CatalogFailure.InvalidResponse
        else -> CatalogFailure.Server
    }

    /**
     * Splitting on runs of whitespace and dropping empty pieces collapses inner gaps; an empty
     * input produces an empty result.
     */
    private fun String.normalizedSearch(): String = trim()
        .split(Regex("\\s+"))
        .filter(String::isNotEmpty)
        .joinToString(" ")

    /**
     * The brand, size and flavor keys are written as string literals with the same "catalog."
     * prefix.
     */
    private companion object {
        const val KEY_SEARCH = "catalog.search"
        const val KEY_SPECIES = "catalog.species"
        const val KEY_KIND = "catalog.kind"
    }
}
