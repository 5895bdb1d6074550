/*
 * Holds two fixed button labels for the delivery payment card, each a composable lambda on
 * RowScope that draws one Text, stored as object values so every use shares one instance.
 */
package co.velverel.app.delivery

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Labels for the OutlinedButtons of the delivery payment card.
internal object DeliveryPaymentCardLabels {
    /**
     * Shows the label for copying the Bre-B key.
     */
    internal val copyBreBKeyLabel: @Composable RowScope.() -> Unit =
        {
            Text("Copiar llave Bre-B")
        }

    /**
     * Shows the label for opening the QR code to save it.
     */
    internal val openQrLabel: @Composable RowScope.() -> Unit =
        {
            Text("Abrir QR para guardar")
        }
}
