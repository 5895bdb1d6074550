/*
 * Models a delivery payment and decodes it from JSON, rejecting rows whose method, status, amounts
 * and instructions disagree; payable then checks a decoded pending transfer against its deadline.
 */
package co.velverel.app.delivery

import co.velverel.app.promotions.promotionExpiryMillis
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

data class DeliveryPayment(val method: String, val status: String, val receivedCop: Long, val refundedCop: Long, val canPay: Boolean, val instructions: DeliveryPaymentInstructions?) {
  /**
   * True only when canPay holds for a manual_transfer still pending with instructions, and
   * paymentDeadline(expiresAt) gives a value after now.
   */
  fun payable(expiresAt: String?, now: Long = System.currentTimeMillis()): Boolean {
    if (canPay && method == "manual_transfer" && status == "pending" && instructions != null) {
      val deadline = paymentDeadline(expiresAt)
      if (deadline != null && deadline > now) return true
    }
    return false
  }

  companion object {
    /**
     * Returns null only for a missing or JSON null value; missing keys, wrong types or failed
     * checks throw instead.
     */
    fun decode(value: JsonElement?): DeliveryPayment? {
      if (value == null || value is JsonNull) return null
      val row = value.jsonObject
      val method = row.getValue("method").jsonPrimitive.content
      val status = row.getValue("status").jsonPrimitive.content
      val received = row.getValue("receivedCop").jsonPrimitive.long
      val refunded = row.getValue("refundedCop").jsonPrimitive.long
      val canPay = row.getValue("canPay").jsonPrimitive.boolean
      require(method in setOf("cash", "manual_transfer"))
      require(status in setOf("cash", "pending", "verified", "review", "refunded"))
      // Cash method and cash status must appear together, so manual_transfer with status cash is
      // rejected.
      require((method == "cash") == (status == "cash"))
      require(received in 0..1_001_000_000)
      // Refunds cannot exceed receipts: received 5000 allows refunded 0 through 5000.
      require(refunded in 0..received)
      val instructionValue = row["instructions"]?.takeUnless { it is JsonNull }
      val instructionsJson = instructionValue?.jsonObject
      val qr = instructionsJson?.get("qrPath")?.jsonPrimitive?.contentOrNull
      require(qr == null || Regex("[a-f0-9-]{36}\\.(png|jpg)").matches(qr))
      val instructions = instructionsJson?.let {
        DeliveryPaymentInstructions(it.getValue("recipient").jsonPrimitive.content, it.getValue("paymentKey").jsonPrimitive.content, qr)
      }
      // canPay implies payable's own conditions, which leaves payable only the deadline test.
      require(!canPay || (method == "manual_transfer" && status == "pending" && instructions != null))
      return DeliveryPayment(method, status, received, refunded, canPay, instructions)
    }
  }
}

/** Epoch milliseconds of an offset timestamp, in whole seconds; null when absent or malformed. */
fun paymentDeadline(value: String?): Long? = value?.let { runCatching { promotionExpiryMillis(it) }.getOrNull() }

/** Public URL of a payment QR image stored under [path]; null without a path. */
fun paymentQRURL(base: String, path: String?): String? =
  path?.let { "${base.trimEnd('/')}/storage/v1/object/public/payment-qr/$it" }
