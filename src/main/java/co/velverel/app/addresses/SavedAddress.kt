/*
 * One address of the customer's address book: a new one has a fresh UUID and revision 0. valid
 * applies the editor's limits, a readable address text and a +57 mobile or no phone; content() is
 * the JSON the my-addresses save action sends.
 */
package co.velverel.app.addresses

import co.velverel.app.delivery.DeliveryPoint
import java.util.UUID
import org.json.JSONObject

data class SavedAddress(
    val id: String = UUID.randomUUID().toString(),
    val revision: Int = 0,
    val label: String = "",
    val text: String = "",
    val instructions: String = "",
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val name: String = "",
    val phone: String = "",
) {
    val title get() = label.trim().ifEmpty { text.trim() }
    val point get() = DeliveryPoint(latitude, longitude)
    val normalizedPhone get() = normalizedAddressPhone(phone)
    val valid get() = label.length <= 50 && text.trim().length in 8..240 && instructions.length <= 500 &&
        name.length <= 120 && phone.length <= 30 && normalizedPhone != null &&
        latitude in -90.0..90.0 && longitude in -180.0..180.0

    fun content(): JSONObject = JSONObject().put("label", label.trim()).put("text", text.trim())
        .put("instructions", instructions.trim()).put("latitude", latitude).put("longitude", longitude)
        .put("name", name.trim()).put("phone", normalizedPhone)
}
