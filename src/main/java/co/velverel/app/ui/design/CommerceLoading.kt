/*
 * Draws a swinging paw icon, optionally beside a caption, to show commerce loading states. An
 * infinite transition moves an angle back and forth, and the canvas redraws the paw at that angle
 * each frame while the disc behind it stays still. The whole row merges into one accessibility
 * node reported as indeterminate progress.
 */
package co.velverel.app.ui.design

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.RepeatMode
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Small rotating paw for commerce loading states. */
@Composable
fun CommerceLoading(title: String? = null, modifier: Modifier = Modifier, tint: Color = MaterialTheme.colorScheme.primary, iconSize: Dp = 26.dp) {
    // The transition is remembered across recompositions, so the swing keeps running instead of
    // restarting when the caller recomposes.
    val transition = rememberInfiniteTransition("Loading paw")
    // The angle goes from -13 to 13 degrees over 1000 ms, then reverses, so one full
    // back-and-forth takes 2 seconds.
    val rotation by transition.animateFloat(-13f, 13f, infiniteRepeatable(tween(1_000), RepeatMode.Reverse), label = "Paw rotation")
    // The live region is set only when a title exists, so screen readers announce the caption
    // politely. Without text there is nothing to announce.
    Row(
        modifier.semantics(mergeDescendants = true) { progressBarRangeInfo = ProgressBarRangeInfo.Indeterminate; if (title != null) liveRegion = LiveRegionMode.Polite },
        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The canvas is square at iconSize. At the default 26 dp, one grid unit is about 1.08 dp.
        Canvas(Modifier.size(iconSize)) {
            // Paw shapes are laid out on a 24-unit grid scaled to the canvas width
            val scale = size.width / 24f
            // The disc fills the canvas at 14% alpha and is drawn outside the rotate block, so it
            // never swings.
            drawCircle(tint.copy(alpha = 0.14f))
            // By default, rotate pivots around the canvas centre.
            rotate(rotation) {
                // The pad is a 12 by 8 ellipse low on the grid, and the four toe ovals below sit
                // above it in a symmetric arc.
                drawOval(tint, Offset(6 * scale, 12 * scale), Size(12 * scale, 8 * scale))
                drawOval(tint, Offset(3 * scale, 8 * scale), Size(4 * scale, 5 * scale))
                drawOval(tint, Offset(7 * scale, 4 * scale), Size(4 * scale, 6 * scale))
                drawOval(tint, Offset(13 * scale, 4 * scale), Size(4 * scale, 6 * scale))
                drawOval(tint, Offset(17 * scale, 8 * scale), Size(4 * scale, 5 * scale))
            }
        }
        // With no title, the row holds only the paw, and the 10 dp spacing adds no gap.
        if (title != null) Text(title, style = MaterialTheme.typography.bodyMedium)
    }
}
