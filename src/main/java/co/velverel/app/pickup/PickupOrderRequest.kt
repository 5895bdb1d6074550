/*
 * Holds one pickup order submission and checks it through isValid, which folds the key, token,
 * contact, line and promotion rules into a single boolean.
 */
package co.velverel.app.pickup

import co.velverel.app.promotions.PromotionQuote

data class PickupOrderRequest(
    val idempotencyKey: String,
    val trackingToken: String,
    val phone: String,
    val fullName: String,
    val email: String?,
    val location: PickupLocation,
    val items: List<PickupOrderLine>,
    val privacyPolicyVersion: String? = null,
    val privacyCaptureChannel: String? = null,
    val promotion: String? = null
) {
    /**
     * The tracking token must be exactly 43 letters, digits, underscores or hyphens, and there
     * must be 1 to 100 lines. With a promotion, a line with quantity 10 or a null expectedPriceCop
     * fails, since null becomes -1.
     */
    val isValid: Boolean
        get() = idempotencyKey.isUuid() &&
            trackingToken.matches(Regex("^[A-Za-z0-9_-]{43}$")) &&
            pickupContactFieldErrors(fullName, phone, email).isEmpty() &&
            items.isNotEmpty() &&
            items.size <= 100 &&
            items.all { it.variantID.isUuid() && it.quantity > 0 } &&
            (
                promotion == null ||
                    (
                        runCatching { PromotionQuote.decode(requireNotNull(promotion)) }.isSuccess &&
                            items.all { it.quantity in 1..9 && (it.expectedPriceCop ?: -1L) >= 0L }
                        )
                )

}

/** A create draft is checked by the same rules as any submission before the journal takes it. */
internal fun validDraft(request: PickupOrderRequest): Boolean = request.isValid
