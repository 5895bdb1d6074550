package co.velverel.app.catalog.presentation

/** Motivo específico para las empty states del catálogo. */
enum class CatalogEmptyReason {
    /** No hay productos publicados en absoluto. */
    Catalog,

    /** Hay catálogo, pero ningún resultado con el buscador/filtros aplicados. */
    Filtered,
}
