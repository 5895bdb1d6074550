package co.velverel.app.catalog.presentation

/** Motivo de falla para error de carga del catálogo. */
enum class CatalogFailure { Offline, Server, InvalidResponse }
