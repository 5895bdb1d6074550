/*
 * Immutable value naming a policy version, its URL, document hash and listed purposes.
 */
package co.velverel.app.pickup

data class PickupPrivacyPolicy(
    val version: String,
    val policyUrl: String,
    val documentSha256: String,
    val purposes: List<String>,
)
