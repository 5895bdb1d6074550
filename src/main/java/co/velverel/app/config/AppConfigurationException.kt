/*
 * Singleton failures from AppConfiguration.load, thrown without a message and matched by type.
 */
package co.velverel.app.config

sealed class AppConfigurationException : IllegalArgumentException() {
    data object InvalidUrl : AppConfigurationException()
    data object InsecureUrl : AppConfigurationException()
    data object InvalidPublishableKey : AppConfigurationException()
}
