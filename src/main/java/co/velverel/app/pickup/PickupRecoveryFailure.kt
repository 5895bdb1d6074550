/*
 * Exception that carries why a recovery send failed, the server's rejection code for a rejected
 * promotion, and how long to wait after a rate limit. Uses the reason name as its message.
 */
package co.velverel.app.pickup

class PickupRecoveryFailure(
    val reason: Reason,
    code: String? = null,
    val retryAfterMillis: Long = 0L,
) : Exception(reason.name) {
    val rejectionCode: String? = code

    enum class Reason {
        INVALID_REQUEST,
        INVALID_RESPONSE,
        NOT_AVAILABLE,
        SESSION_INVALID,
        RATE_LIMITED,
        PROMOTION_REJECTED,
        UNAVAILABLE,
    }
}
