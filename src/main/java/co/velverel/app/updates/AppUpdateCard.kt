/*
 * Renders an update card from AppUpdateController's UI state, collected so that it follows the
 * lifecycle. On the account screen it always shows and offers a manual check, disabled while one
 * runs. Elsewhere it offers to postpone instead. Once a release is known, a button opens the
 * download page in a browser, and a local flag records whether that launch threw.
 */
package co.velverel.app.updates

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import co.velverel.app.ui.design.CommerceTokens
import kotlinx.coroutines.launch

@Composable
fun AppUpdateCard(controller: AppUpdateController, account: Boolean = false) {
  // openFailed is set only by the download button and survives recomposition, so the error text
  // stays until a later tap succeeds.
  val state by controller.ui.collectAsStateWithLifecycle(); val scope = rememberCoroutineScope(); val context = LocalContext.current; var openFailed by remember { mutableStateOf(false) }
  // Outside the account screen the card only shows while the banner is visible
  if (!account && !state.bannerVisible) return
  Card(Modifier.fillMaxWidth().padding(if (account) 0.dp else 12.dp)) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
      Text(if (state.release != null) "Hay una nueva versión" else "Actualizaciones de VelveRel", Modifier.semantics { heading() }, style = MaterialTheme.typography.titleMedium)
      if (account) Text("Versión instalada 1.0.28 (43)", style = MaterialTheme.typography.bodySmall)
      // Branch order decides the message: with checking true and a release already present, the
      // searching text still wins, and failed likewise hides a found release.
      Text(when {
        state.checking -> "Buscando actualizaciones…"
        state.failed -> "No pudimos comprobar la versión. Puedes seguir usando la app y reintentar."
        state.release != null -> "VelveRel ${state.release!!.versionName} está disponible. Instálala desde nuestra web sin desinstalar la app."
        state.checked -> "No hay una actualización compatible anunciada para este celular."
        else -> "Consulta si hay una nueva versión disponible para tu celular."
      }, style = MaterialTheme.typography.bodyMedium)
      // runCatching turns an exception from startActivity, such as no app handling the view
      // intent, into openFailed = true, and a successful launch resets it to false.
      if (state.release != null) Button(onClick = { openFailed = runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://downloads.example/app#descargas"))) }.isFailure }, Modifier.heightIn(min = CommerceTokens.minimumTapTargetDp.dp)) { Text("Descargar desde downloads.example") }
      if (openFailed) Text("No se pudo abrir el navegador. Inténtalo de nuevo.", color = MaterialTheme.colorScheme.error)
      // Both actions run in a coroutine from the composition's scope, which is cancelled when the
      // card leaves the composition.
      if (account) TextButton(onClick = { scope.launch { controller.check(true) } }, Modifier.heightIn(min = CommerceTokens.minimumTapTargetDp.dp), enabled = !state.checking) { Text("Comprobar ahora") }
      else TextButton(onClick = { scope.launch { controller.postpone() } }, Modifier.heightIn(min = CommerceTokens.minimumTapTargetDp.dp)) { Text("Ahora no") }
    }
  }
}
