/*
 * Builds the progress view for an order status, using a five-step delivery track or a four-step
 * pickup track. Closed statuses return no steps, with their title in exception. Statuses that are
 * not on the chosen track do the same. Otherwise, steps before the current one are complete, the
 * current one is marked, and later ones are upcoming.
 */
package co.velverel.app.orders

fun orderProgress(status: String, delivery: Boolean): OrderProgress {
    // Closed or exceptional orders show only a title and detail, without steps.
    when (status) {
        "expired" -> "Reserva vencida" to "Esta reserva terminó. Puedes crear una nueva solicitud."
        "returned" -> "Devuelto a la tienda" to "La devolución de los productos fue confirmada por la tienda."
        "cancelled" -> "Pedido cancelado" to "Este pedido está cerrado y no seguirá avanzando."
        "delivery_failed" -> "Entrega con novedad" to "La tienda está revisando lo ocurrido. El pedido no está entregado."
        else -> null
    }?.let { (title, detail) -> return OrderProgress(emptyList(), detail, title) }
    val labels = if (delivery) {
        listOf("Recibido", "Confirmado", "En preparación", "En camino", "Entregado")
    } else {
        listOf("Recibido", "En preparación", "Listo para recoger", "Recogido")
    }
    // On delivery, "preparing" and "ready_for_dispatch" both map to index 2 and both show "En
    // preparación" as current. "ready_for_pickup" on delivery, or "requested" on pickup, gives -1.
    val index = if (delivery) {
        when (status) {
            "requested" -> 0
            "reserved" -> 1
            "preparing" -> 2
            "ready_for_dispatch" -> 2
            "in_transit" -> 3
            "delivered" -> 4
            else -> -1
        }
    } else {
        when (status) {
            "reserved" -> 0
            "preparing" -> 1
            "ready_for_pickup" -> 2
            "collected" -> 3
            else -> -1
        }
    }
    if (index < 0) return OrderProgress(emptyList(), "Actualiza el estado para consultar tu pedido.", "Estado por confirmar")
    // "delivered" has index 4, the last step. complete makes that step COMPLETE rather than
    // CURRENT, so all five steps read complete.
    val complete = status == "delivered" || status == "collected"
    // The else branch is reached only by "collected", since every other status has already
    // returned or is listed.
    val detail = when (status) {
        "requested" -> "La tienda revisará disponibilidad y sede."
        "reserved" -> if (delivery) "Productos reservados. Prepararemos tu pedido." else "Tu reserva está confirmada. Espera el aviso para recoger."
        "preparing" -> "Estamos preparando tus productos."
        "ready_for_dispatch" -> "Listo para salir. Aún no se ha despachado."
        "in_transit" -> "Tu pedido salió de la tienda."
        "delivered" -> "Entrega confirmada. Gracias por comprar en Huellitas."
        "ready_for_pickup" -> "Ya puedes acercarte a la sede con tu código."
        else -> "Recogida confirmada. Gracias por comprar en Huellitas."
    }
    return OrderProgress(
        labels.mapIndexed { stepIndex, label ->
            // A finished order marks every step complete.
            OrderStep(label, when {
                complete || stepIndex < index -> OrderStepState.COMPLETE
                stepIndex == index -> OrderStepState.CURRENT
                else -> OrderStepState.UPCOMING
            })
        },
        detail,
    )
}
