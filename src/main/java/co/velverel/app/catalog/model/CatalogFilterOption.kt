/*
 * One choice of a catalog filter: the value sent to the backend and the label shown for it.
 */
package co.velverel.app.catalog.model

data class CatalogFilterOption(
    val value: String,
    val label: String
)
