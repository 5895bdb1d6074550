/*
 * Builds the remote catalog repository from loaded configuration, and returns null rather than
 * throwing when that configuration cannot be loaded.
 */
package co.velverel.app

import co.velverel.app.catalog.data.RemoteCatalogRepository
import co.velverel.app.catalog.model.CatalogRepository
import co.velverel.app.config.AppConfiguration
import co.velverel.app.network.RpcTransport

object RemoteRepositoryFactory {
    fun createOrNull(): CatalogRepository? {
        val configuration = runCatching {
            AppConfiguration.load(BuildConfig.SUPABASE_URL, BuildConfig.SUPABASE_PUBLISHABLE_KEY, BuildConfig.ALLOW_LOCAL_HTTP)
        }.getOrNull() ?: return null
        // The repository and its RPC transport share the same base URL, and the transport also
        // carries the publishable key.
        return RemoteCatalogRepository(
            baseUrl = configuration.baseUrl,
            transport = RpcTransport(configuration.baseUrl, configuration.publishableKey),
        )
    }
}
