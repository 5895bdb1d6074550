/*
 * Returns null for every argument, whatever the item is.
 */
package co.velverel.app.catalog.ui

/** Per-item lookup that yields no value for any item. */
object CatalogGridDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
