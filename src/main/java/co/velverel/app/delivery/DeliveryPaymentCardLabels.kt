/*
 * Holds two fixed button labels for the delivery payment card, each a composable lambda on
 * RowScope that draws one Text, stored as object values so every use shares one instance.
 */
package co.velverel.app.delivery

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Labels for the OutlinedButtons of the delivery payment card.
internal object `ComposableSingletons$DeliveryPaymentCard` {
    /**
     * Shows the label for copying the Bre-B key.
     */
    @Suppress("ktlint:standard:function-naming")
    internal val `lambda$-963539486`: @Composable RowScope.() -> Unit =
        {
            Text("Copiar llave Bre-B")
        }

    /**
     * Shows the label for opening the QR code to save it.
     */
    @Suppress("ktlint:standard:function-naming")
    internal val `lambda$-1736446887`: @Composable RowScope.() -> Unit =
        {
            Text("Abrir QR para guardar")
        }
}
