/*
 * Turns an item-based key function into the index-based form by reading items at each index; key
 * must return a non-null value.
 */
package co.velverel.app.catalog.ui

/**
 * Adapter that converts a downstream `(data: T) -> Any` into the
 * `(index) -> Any` shape the LazyGrid builder expects, looking the
 * item up in [items].
 */
class CatalogGridKeyOf(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
