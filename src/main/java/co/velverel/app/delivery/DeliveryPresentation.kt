/*
 * Formats delivery text for display: it strips zero decimals before weight or volume units and
 * maps a delivery status to a Spanish customer message.
 */
package co.velverel.app.delivery

// Drops zero decimals from quantities followed by a unit, e.g. "2.0 kg" -> "2 kg".
fun deliveryPresentation(value: String): String =
    value
        .replace(
            Regex("(\\d+)\\.0+(?=\\s*(?:kg|g|ml|l)\\b)", RegexOption.IGNORE_CASE),
            "$1"
        )

/**
 * Statuses not listed fall back to the location: any value except "laureles" shows as "Itagüí",
 * and a null location gives a generic prompt.
 */
fun deliveryProgressMessage(status: String, location: String?): String = when (status) {
    "returned" -> "Los productos regresaron a la tienda."
    "expired" -> "La reserva venció. Puedes crear una nueva solicitud."
    "cancelled" -> "Esta solicitud está cancelada. No tienes un pago pendiente."
    "delivered" -> "Pedido entregado. Gracias por comprar en VelveRel."
    "delivery_failed" -> "La tienda está revisando la novedad de la entrega."
    "requested" -> "La tienda confirmará disponibilidad y sede."
    else -> location
        ?.let { "Sede: ${if (it == "laureles") "Laureles" else "Itagüí"}" }
        ?: "Consulta aquí el estado de tu domicilio."
}
