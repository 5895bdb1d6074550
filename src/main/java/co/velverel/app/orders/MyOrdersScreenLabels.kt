/*
 * Holds fixed composable lambdas that each draw one Text with a constant Spanish label for the
 * orders screen. Those typed as RowScope extensions suit slots whose content runs inside a Row,
 * such as button bodies; the receiverless ones suit plain composable slots. As vals of a singleton
 * object, each lambda is built once and the same instance is reused on every call, so nothing here
 * keeps state or needs a call order.
 */
package co.velverel.app.orders

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared text contents for the buttons and dialogs of the orders screen.
object MyOrdersScreenLabels {

    /**
     * The RowScope receiver means this can only be invoked inside a Row scope, as in a button's
     * content slot.
     */
    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Reintentar",
        )
    }

    internal val signInLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Iniciar sesión",
        )
    }

    internal val viewPickupCodeLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Ver código de recogida",
        )
    }

    internal val moreOrdersLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Ver más pedidos",
        )
    }

    internal val receiptSavedHereText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Comprobante guardado en este celular",
        )
    }

    internal val viewOrderLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Ver pedido",
        )
    }

    /**
     * Receiverless, so it can fill slots that take a plain composable, such as a placeholder.
     */
    internal val cancellationReasonPlaceholder: @Composable () -> Unit = {
        Text(
            text = "Por ejemplo: ya no necesito el producto",
        )
    }

    internal val cancellationReasonLabel: @Composable () -> Unit = {
        Text(
            text = "Motivo de la cancelación",
        )
    }

    internal val requestCancellationLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Solicitar cancelación",
        )
    }

    internal val sendRequestLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Enviar solicitud",
        )
    }

    internal val backLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Volver",
        )
    }

    internal val cancellationDialogTitle: @Composable () -> Unit = {
        Text(
            text = "¿Enviar solicitud de cancelación?",
        )
    }

    /**
     * Like the other labels, this renders fixed text and reads no order data.
     */
    internal val cancellationDialogText: @Composable () -> Unit = {
        Text(
            text = "La tienda debe revisar y responder. El pedido conserva su estado actual.",
        )
    }
}
