/*
 * Revalidates cart lines in one suspending call; reconcile then requires one answer line per
 * input, in the same order.
 */
package co.velverel.app.cart

interface CartRevalidator {
    suspend fun revalidate(lines: List<CartRevalidationInput>): CartRevalidationResponse
}
