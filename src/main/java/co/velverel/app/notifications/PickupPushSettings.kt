/*
 * Renders a Compose section that lets the user turn order-status pushes on or off for this device,
 * driven by a PickupPushController. It reads the controller's ui flow for enabled, busy and
 * message, and calls enable, disable or foreground in response to taps and to the permission
 * result. On Android 13 and later, enabling first goes through the POST_NOTIFICATIONS runtime
 * request; earlier versions call enable directly. A saveable denied flag remembers a refusal so
 * that a hint can replace the controller's message.
 */
package co.velverel.app.notifications

import android.Manifest
import android.content.Intent
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@Composable
fun PickupPushSettings(push: PickupPushController) {
    // Returning here, before any state, launcher or UI is created, means nothing at all is shown
    // when the controller reports it is unavailable.
    if (!push.available) {
        return
    }
    // Collecting with the lifecycle pauses updates while the screen is below STARTED and picks up
    // the latest value when it resumes.
    val state by push.ui.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // rememberSaveable keeps a refusal across rotation and process recreation, so the hint below
    // stays visible.
    var denied by rememberSaveable { mutableStateOf(false) }
    // A grant clears denied and enables pushes; a refusal sets denied and calls foreground instead
    // of enable.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        denied = !granted
        if (granted) {
            push.enable()
        } else {
            push.foreground()
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Avisos de pedidos", style = MaterialTheme.typography.titleMedium)
        Text(
            "Recibe avisos cuando tu recogida esté lista o tu domicilio salga de la tienda. Puedes desactivarlos cuando quieras.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Both buttons are disabled while busy, so a second tap cannot start an overlapping enable
        // or disable.
        if (state.enabled) {
            OutlinedButton(
                onClick = push::disable,
                enabled = !state.busy,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Desactivar avisos de este dispositivo") }
        } else {
            Button(
                onClick = {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        permission.launch(Manifest.permission.POST_NOTIFICATIONS)
                    } else {
                        push.enable()
                    }
                },
                enabled = !state.busy,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Activar avisos de pedido") }
        }
        // The hint shows only while the user has refused and pushes are still off; once they are
        // enabled, the controller's message shows again.
        if (denied && !state.enabled) {
            Text(
                "Los avisos no tienen permiso. Puedes seguir comprando y activarlos en Ajustes de notificaciones.",
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            state.message?.let { Text(it, style = MaterialTheme.typography.labelLarge) }
        }
        // This button is always shown, so after a refusal the user can still grant notifications
        // in system settings; the extra names this app's package.
        TextButton(
            onClick = {
                context.startActivity(
                    Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra(
                        "android.provider.extra.APP_PACKAGE",
                        context.packageName,
                    ),
                )
            },
        ) { Text("Abrir ajustes de notificación") }
    }
}
