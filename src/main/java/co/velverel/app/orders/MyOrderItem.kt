package co.velverel.app.orders

data class MyOrderItem(
    val id: String,
    val name: String,
    val presentation: String,
    val quantity: Int,
    val unitPriceCop: Long,
    val imagePath: String?,
    /** Reference used to repurchase the item; null when unavailable. */
    val repurchase: RepurchaseReference? = null,
    /** Discount and net total for the line; null when not provided. */
    val discountCop: Long? = null,
    val netTotalCop: Long? = null,
)
