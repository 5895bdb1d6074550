/*
 * Models the catalog screen as one exclusive phase; Empty and Failure carry the reason their view
 * shows.
 */
package co.velverel.app.catalog.presentation

/** Cada fase es una vista por completo diferente. */
sealed interface CatalogPhase {
    data object Loading : CatalogPhase
    data object Content : CatalogPhase
    data class Empty(val reason: CatalogEmptyReason) : CatalogPhase
    data class Failure(val reason: CatalogFailure) : CatalogPhase
}
