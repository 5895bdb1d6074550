/*
 * Provides the loading and error slots for a Coil SubcomposeAsyncImage photo. Both slots show the
 * shopping bag icon in the same tint. The error slot can also add a "Sin foto" caption under the
 * icon.
 */
package co.velverel.app.ui.design

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign

import co.velverel.app.R

import coil3.compose.AsyncImagePainter
import coil3.compose.SubcomposeAsyncImageScope

/**
 * Lambdas de Compose compartidas, creadas una sola vez.
 * Evita recrear lambdas en cada recomposición.
 */
public object
    CheckoutSummaryLambdas {
  // Runs while the painter state is Loading; the state value itself is never read.
  internal val photoLoading: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = {
    Icon(
      painter = painterResource(R.drawable.ic_shopping_bag),
      contentDescription = "Cargando foto",
      tint = Color(0xFF6A6055),
    )
  }

  // Runs on an Error state and ignores the error details. A centered column stacks the icon above
  // the optional caption.
  internal val photoError: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit = {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
      Icon(
        painter = painterResource(R.drawable.ic_shopping_bag),
        contentDescription = "Sin foto",
        tint = Color(0xFF6A6055),
      )
      // El texto solo cabe con escalas de fuente moderadas
      if (LocalDensity.current.fontScale <= 1.3f) {
        // At a font scale of 1.3 the caption still shows; at 1.5 only the icon remains, and the
        // icon still carries the same "Sin foto" description.
        Text(
          text = "Sin foto",
          color = Color(0xFF6A6055),
          textAlign = TextAlign.Center,
          style = MaterialTheme.typography.labelSmall,
        )
      }
    }
  }
}
