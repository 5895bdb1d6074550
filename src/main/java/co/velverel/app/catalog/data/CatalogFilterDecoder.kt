/*
 * Parses the filter-options response into brand, size and flavor lists. It accepts only an object
 * with exactly those keys plus apiVersion "v1". Each list must hold {value, label} string objects
 * that are non-blank, within code-point caps and unique by value. Any parse or validation failure,
 * including a missing key, surfaces as CatalogRepositoryError.InvalidResponse.
 */
package co.velverel.app.catalog.data

import co.velverel.app.catalog.model.CatalogFilterOption
import co.velverel.app.catalog.model.CatalogFilterOptions
import co.velverel.app.catalog.model.CatalogRepositoryError
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal fun decodeCatalogFilters(raw: String): CatalogFilterOptions = try {
    val root = Json.parseToJsonElement(raw).jsonObject
    // Extra or missing top-level keys fail here, so a response that gains a new field is rejected
    // rather than ignored.
    require(root.keys == setOf("apiVersion", "brands", "sizes", "flavors") &&
        root["apiVersion"]?.jsonPrimitive?.content == "v1")
    CatalogFilterOptions(
        brands = decodeCatalogFilterOptions(root, "brands"),
        sizes = decodeCatalogFilterOptions(root, "sizes"),
        flavors = decodeCatalogFilterOptions(root, "flavors"),
    )
} catch (_: Exception) {
    // Catching Exception folds JSON syntax errors, wrong element types and require failures into
    // one error. This covers the helper calls inside the constructor as well.
    throw CatalogRepositoryError.InvalidResponse
}

private const val MAX_FILTER_VALUE_LENGTH = 320

private const val MAX_FILTER_LABEL_LENGTH = 180

private fun decodeCatalogFilterOptions(root: JsonObject, key: String): List<CatalogFilterOption> {
    val values = root.getValue(key).jsonArray.map { item ->
        val option = item.jsonObject
        require(option.keys == setOf("value", "label"))
        // jsonPrimitive also accepts numbers, booleans and JSON null, so it is the isString check
        // below that rejects, for example, {"value": 5}.
        val value = option.getValue("value").jsonPrimitive
        val label = option.getValue("label").jsonPrimitive
        // Lengths are measured in code points, not UTF-16 units.
        require(value.isString && label.isString &&
            value.content.isNotBlank() && label.content.isNotBlank() &&
            value.content.codePointCount(0, value.content.length) <= MAX_FILTER_VALUE_LENGTH &&
            label.content.codePointCount(0, label.content.length) <= MAX_FILTER_LABEL_LENGTH)
        CatalogFilterOption(value = value.content, label = label.content)
    }
    // A duplicate value fails the whole response, while duplicate labels pass. Two sizes both
    // labelled "1 kg" with different values are accepted.
    require(values.map(CatalogFilterOption::value).distinct().size == values.size)
    return values
}
