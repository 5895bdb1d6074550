/*
 * Lists the privacy rights a customer can request; `wireValue` is sent as p_request_type, and
 * `label` is the Spanish on-screen text.
 */
package co.velverel.app.identity

internal enum class CustomerPrivacyRight(
    val wireValue: String,
    val label: String,
) {
    ACCESS("access", "Solicitar acceso a mis datos"),
    RECTIFICATION("rectification", "Solicitar rectificación"),
    ERASURE("erasure", "Solicitar eliminación de cuenta"),
    REVOCATION("revocation", "Revocar mi autorización"),
}
