/*
 * Holds three fixed Spanish labels as composable lambdas with a RowScope receiver, created once
 * and reused as the row content of buttons or similar slots.
 */
package co.velverel.app.notifications

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object PickupPushSettingsLabels {
    val enableNotificationsLabel: @Composable RowScope.() -> Unit = {
        Text("Activar avisos de pedidos")
    }

    val notificationSettingsLabel: @Composable RowScope.() -> Unit = {
        Text("Ajustes de notificaciones")
    }

    val disableNotificationsLabel: @Composable RowScope.() -> Unit = {
        Text("Desactivar avisos")
    }
}
