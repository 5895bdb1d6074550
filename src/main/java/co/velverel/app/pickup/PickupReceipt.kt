/*
 * Holds one pickup receipt, created as RESERVED from a confirmation and advanced by tracking
 * records, visible until whichever expiry is in effect.
 */
package co.velverel.app.pickup

data class PickupReceipt(
    val publicID: String,
    val location: PickupLocation,
    val expiresAt: String,
    val itemCount: Int,
    val totalCop: Long,
    val pickupCode: String?,
    val trackingToken: String?,
    val status: PickupOrderStatus,
    val updatedAt: String,
    val terminalSummaryExpiresAt: String? = null,
    val promotion: String? = null,
) {
    /**
     * Stamps a new receipt with the current UTC time and leaves the summary expiry and promotion
     * null.
     */
    constructor(confirmation: PickupOrderConfirmation, trackingToken: String) : this(
        publicID = confirmation.publicID,
        location = confirmation.location,
        expiresAt = confirmation.expiresAt,
        itemCount = confirmation.itemCount,
        totalCop = confirmation.totalCop,
        pickupCode = confirmation.pickupCode,
        trackingToken = trackingToken,
        status = PickupOrderStatus.RESERVED,
        updatedAt = utcNow(),
    )

    fun isVisibleAt(now: String): Boolean = isVisibleAt(parseUtc(now))

    /**
     * The summary expiry, when set, overrides expiresAt; the comparison is strict, so the deadline
     * instant is already hidden.
     */
    fun isVisibleAt(now: Long): Boolean =
        parseUtc(terminalSummaryExpiresAt ?: expiresAt) > now

    val isTerminalSummary: Boolean get() = terminalSummaryExpiresAt != null

    fun applying(record: PickupTrackingRecord): PickupReceipt =
        if (record.status.isTerminal) {
            // Terminal records drop the code and token and keep a summary one day past updatedAt,
            // e.g. updatedAt at 1,000 ms gives 86,401,000 ms.
            copy(
                expiresAt = record.expiresAt,
                pickupCode = null,
                trackingToken = null,
                status = record.status,
                updatedAt = record.updatedAt,
                terminalSummaryExpiresAt = utcAt(
                    parseUtc(record.updatedAt) + TERMINAL_SUMMARY_RETENTION_MILLIS,
                ),
            )
        } else {
            // Non-terminal records keep the code and token and clear the summary expiry.
            copy(
                expiresAt = record.expiresAt,
                status = record.status,
                updatedAt = record.updatedAt,
                terminalSummaryExpiresAt = null,
            )
        }

    companion object {
        const val TERMINAL_SUMMARY_RETENTION_MILLIS: Long = 24 * 60 * 60 * 1_000
    }
}
