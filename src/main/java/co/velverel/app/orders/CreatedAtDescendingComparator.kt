/*
 * Sorts MyOrder values by createdAt in reverse, because compare passes b before a to
 * compareValues.
 */
package co.velverel.app.orders

// Newest orders first.
internal class CreatedAtDescendingComparator : Comparator<MyOrder> {
    override fun compare(a: MyOrder, b: MyOrder) = compareValues(b.createdAt, a.createdAt)
}
