/*
 * Supplies the catalog repository by delegating to RemoteRepositoryFactory, getting null when
 * configuration cannot be loaded.
 */
package co.velverel.app

import androidx.activity.ComponentActivity

import co.velverel.app.catalog.model.CatalogRepository

object CatalogRepositoryProvider {
    fun create(activity: ComponentActivity): CatalogRepository? {
        return RemoteRepositoryFactory.createOrNull()
    }
}
