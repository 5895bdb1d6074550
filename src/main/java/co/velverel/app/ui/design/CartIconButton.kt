/*
 * Draws a circular cart button whose badge shows the item count and cross-fades the number
 * whenever the count changes. The button size follows the font scale, a surface-colored circle
 * sits behind the icon, and test tags plus a semantic description expose the button to tests and
 * accessibility services. Clicks go straight to the caller's onClick.
 */
package co.velverel.app.ui.design

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceAtLeast

@Composable
fun CartIconButton(itemCount: Int, onClick: () -> Unit) {
  // Grows with the font scale, but never below 48dp.
  val buttonSize = CommerceTokens.minimumTapTargetDp.dp * LocalDensity.current.fontScale.coerceAtLeast(1f)
  // For example, a font scale of 1.5 gives a 72dp button, while 0.85 is raised to 1 and stays at
  // 48dp.
  IconButton(
    onClick = onClick,
    modifier = Modifier
    .size(buttonSize)
    .background(
      color = MaterialTheme.colorScheme.surface,
      shape = CircleShape,
    )
    .testTag("open-cart")
    .semantics {
      // Sets a description that carries the current count, because the icon itself passes a null
      // description.
      this.contentDescription = "Abrir carrito, $itemCount productos"
    },
  ) {
    // The new count fades in over 180ms with a fast-starting easing while the old one fades out in
    // 125ms; using null drops the size transform, so the badge bounds are not animated.
    BadgedBox(
      badge = {
        AnimatedContent(
          targetState = itemCount,
          transitionSpec = {
            (fadeIn(
              animationSpec = tween(
                durationMillis = 180,
                easing = CubicBezierEasing(
                  a = 0.23f,
                  b = 1f,
                  c = 0.32f,
                  d = 1f,
                ),
              ),
            ) togetherWith fadeOut(
              animationSpec = tween(durationMillis = 125),
            )) using null
          },
          label = "cart-count",
        ) { count ->
          Text("$count")
        }
      },
    ) {
      Icon(
        imageVector = BagSimpleIcon,
        contentDescription = null,
        modifier = Modifier.testTag("icon-bag-simple"),
      )
    }
  }
}
