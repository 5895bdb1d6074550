/*
 * Turns a delivery failure into a Spanish message for the user. The code is DeliveryFailure.code
 * when available, otherwise the throwable's message.
 */
package co.velverel.app.delivery

import co.velverel.app.promotions.promotionMessage
import co.velverel.app.promotions.promotionRejections

fun deliveryError(error: Throwable): String {
    val code = (error as? DeliveryFailure)?.code ?: error.message
    return when {
        // Promotion codes are tested first, so a code that is also listed below gets the promotion
        // message.
        code in promotionRejections -> promotionMessage(code)
        code == "ADDRESS_NOT_COVERED" -> "Ese punto está fuera de la cobertura urbana de nuestras sedes."
        code == "DELIVERY_DISABLED" -> "Los domicilios aún no están habilitados para esta cuenta."
        // Cart and pricing failures share one message asking the user to review the cart.
        code == "INVALID_TOTAL" || code == "CART_NOT_READY" || code == "PRODUCT_UNAVAILABLE" ||
            code == "VARIANT_NOT_FOUND" || code == "PRICE_CHANGED" ||
            code == "PRESCRIPTION_ITEM_NOT_ELIGIBLE" || code == "PRESCRIPTION_REQUIRED" ->
            "Revisa los productos y sus precios en el carrito antes de continuar."
        code == "DELIVERY_PRIVACY_REQUIRED" ->
            "El aviso fue actualizado. Vuelve a abrir el formulario para revisarlo."
        code == "PAYMENT_METHOD_DISABLED" || code == "INVALID_PAYMENT_METHOD" ->
            "QR/Bre-B no está disponible. Actualiza el formulario y elige efectivo."
        // Session codes all send the user to sign in from Cuenta before retrying.
        code == "CUSTOMER_SESSION_REQUIRED" || code == "SESSION_EXPIRED" ||
            code == "CUSTOMER_SESSION_CHANGED" || code == "PICKUP_SESSION_CHANGED" ->
            "Inicia sesión en Cuenta y vuelve aquí para continuar."
        code == "DELIVERY_RATE_LIMIT" -> "Espera un minuto antes de volver a consultar."
        code == "DELIVERY_QUOTE_CHANGED" ->
            "La tarifa cambió. Vuelve a comprobar la dirección y revisa el total antes de confirmar."
        else ->
            "No pudimos confirmar el resultado. Reintenta: conservaremos la misma solicitud para evitar duplicados."
    }
}
