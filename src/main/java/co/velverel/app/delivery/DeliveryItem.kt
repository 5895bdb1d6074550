/*
 * Holds one delivered item's name, presentation, quantity, whole-number unit price and optional
 * image.
 */
package co.velverel.app.delivery

data class DeliveryItem(val name: String, val presentation: String, val quantity: Int, val unitPrice: Long, val imageUrl: String?)
