package co.velverel.app.orders

/** Página validada del historial de pedidos. */
data class MyOrdersPage(
    val data: List<MyOrder>,
    val hasMore: Boolean,
)
