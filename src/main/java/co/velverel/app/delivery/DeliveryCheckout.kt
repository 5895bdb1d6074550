/*
 * Checkout delivery options: availability, policy, origins, payment and pricing details. Defaults
 * mean cash only, zero fee and no promotions.
 */
package co.velverel.app.delivery

data class DeliveryCheckout(
    val enabled: Boolean,
    val policy: String?,
    val policyUrl: String?,
    val locations: List<DeliveryOrigin>,
    val authorizationSaved: Boolean = false,
    val paymentMethods: List<String> = listOf("cash"),
    val serviceHours: DeliveryServiceHours? = null,
    val quote: String? = null,
    val fee: Long = 0,
    val promotionCodesAvailable: Boolean = false
)
