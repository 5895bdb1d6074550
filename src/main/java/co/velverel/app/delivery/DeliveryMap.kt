/*
 * Plain stand-in for the delivery map: a framed area around center (about ±0.01° across) where a
 * tap picks the point under the finger (a tap in the middle picks center itself) and the picked
 * point is shown as coordinates. revision is accepted for the callers that bump it; no map tiles
 * are drawn.
 */
package co.velverel.app.delivery

import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
fun DeliveryMap(
    center: DeliveryPoint?,
    modifier: Modifier = Modifier,
    revision: Int = 0,
    selected: DeliveryPoint?,
    onPick: (DeliveryPoint) -> Unit,
) {
    val middle = center ?: DeliveryPoint(6.2442, -75.5812)
    Box(
        modifier.border(1.dp, MaterialTheme.colorScheme.outlineVariant)
            .semantics { contentDescription = "Mapa" }
            .pointerInput(middle, onPick) {
                detectTapGestures { tap ->
                    onPick(DeliveryPoint(middle.latitude + 0.01 * (0.5 - tap.y / size.height), middle.longitude + 0.01 * (tap.x / size.width - 0.5)))
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        Text(selected?.let { "📍 %.5f, %.5f".format(it.latitude, it.longitude) } ?: "Toca para marcar el punto")
    }
}
