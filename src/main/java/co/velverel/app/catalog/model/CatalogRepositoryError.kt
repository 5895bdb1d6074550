/*
 * Closed set of catalog failures; each is a singleton exception whose message is a fixed short
 * label.
 */
package co.velverel.app.catalog.model

sealed class CatalogRepositoryError(message: String) : Exception(message) {
    data object Offline : CatalogRepositoryError("offline")
    data object Server : CatalogRepositoryError("server")
    data object InvalidResponse : CatalogRepositoryError("invalid response")
}
