/*
 * Lists the end states of a pickup recovery, several named like PickupRecoveryFailure reasons.
 */
package co.velverel.app.pickup

enum class PickupRecoveryOutcome {
    EMPTY,
    PENDING,
    OTHER_IDENTITY,
    SESSION_INVALID,
    LEGACY,
    CORRUPT,
    STORAGE_ERROR,
    INVALID_REQUEST,
    BUSY,
    NOT_AVAILABLE,
    RATE_LIMITED,
    COMPLETED,
    PROMOTION_REJECTED,
}
