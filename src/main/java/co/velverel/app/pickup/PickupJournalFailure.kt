/*
 * Exception that carries one Reason and uses that enum name as its message.
 */
package co.velverel.app.pickup

class PickupJournalFailure(val reason: Reason) : Exception(reason.name) {
    enum class Reason {
        STORAGE,
        CORRUPT,
        OCCUPIED,
        INVALID_INPUT,
        ATTEMPT_MISMATCH,
        IDENTITY_MISMATCH,
        RECEIPT_NOT_SAVED,
    }
}
