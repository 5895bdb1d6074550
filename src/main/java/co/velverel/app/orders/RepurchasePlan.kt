/*
 * Bundles an expected cart with repurchase lines, notices and creation time; total sums quantity
 * times priceCop in Long.
 */
package co.velverel.app.orders

import co.velverel.app.cart.CartDocument
import co.velverel.app.cart.CartLine

data class RepurchasePlan(
    val expected: CartDocument,
    val lines: List<CartLine>,
    val notices: List<String>,
    val createdAt: Long,
) {
    val total: Long
        get() = lines.fold(0L) { acc, line ->
            acc + line.quantity.toLong() * line.snapshot.priceCop
        }
}
