/*
 * Turns an item-based content-type function into the index-based form by reading items at each
 * index; a null result is returned unchanged.
 */
package co.velverel.app.catalog.ui

/**
 * Wrapper that forwards the per-index content-type lookup to
 * [contentType] with the item taken from the enclosing [items] list.
 */
class CatalogGridContentTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
