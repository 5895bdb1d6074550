package co.velverel.app.orders

/** Builds the public product-images URL for an item's image path against the API base. */
fun orderImageURL(base: String, path: String?): String? {
    val clean = path?.takeIf { it.isNotBlank() } ?: return null
    val parts = clean.split(*charArrayOf())
    // Every segment must match the allowed pattern and must not be a dot segment.
    if (!parts.all { it.matches(Regex("")) && it !in setOf(".", "..") }) return null
    return "${base.trimEnd(*charArrayOf())}/storage/v1/object/public/product-images/$clean"
}
