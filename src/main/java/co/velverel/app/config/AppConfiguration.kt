/*
 * Checks a raw base URL and key and builds an AppConfiguration only when both pass; the data class
 * constructor itself accepts any values. Each rejected input throws one of the
 * AppConfigurationException singletons.
 */
package co.velverel.app.config

import java.net.URI

data class AppConfiguration(
    val baseUrl: URI,
    val publishableKey: String
) {
    companion object {
        private val LOCAL_HOSTS = setOf("10.0.2.2", "127.0.0.1", "localhost")

        fun load(
            url: String,
            publishableKey: String,
            allowLocalHttp: Boolean
        ): AppConfiguration {
            val uri = runCatching { URI(url.trim()) }.getOrNull()
                ?: throw AppConfigurationException.InvalidUrl
            val scheme = uri.scheme?.lowercase()
            // Input is trimmed before parsing, and a value that fails to parse or has no host,
            // such as a bare path, is InvalidUrl.
            if (uri.host.isNullOrBlank()) throw AppConfigurationException.InvalidUrl
            val insecureLocalAllowed = allowLocalHttp && scheme == "http" && uri.host in LOCAL_HOSTS
            if (scheme != "https" && !insecureLocalAllowed) {
                throw AppConfigurationException.InsecureUrl
            }

            // Only publishable keys are accepted; secret and service-role keys are rejected.
            val key = publishableKey.trim()
            if (!key.startsWith("sb_publishable_") ||
                key.startsWith("sb_secret_") ||
                key.contains("service_role")
            ) {
                throw AppConfigurationException.InvalidPublishableKey
            }
            return AppConfiguration(uri, key)
        }
    }
}
