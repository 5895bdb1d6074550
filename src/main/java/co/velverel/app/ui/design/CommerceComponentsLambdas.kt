/*
 * Holds a single shared lambda that draws the back arrow icon.
 */
package co.velverel.app.ui.design

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

import co.velverel.app.R

/**
 * Lambdas de Compose compartidas, creadas una sola vez.
 * Evita recrear lambdas en cada recomposición.
 */
public object CommerceComponentsLambdas {
  /**
   * Unlike the cart bag icon, this icon carries a content description, so screen readers announce
   * it.
   */
  internal val backArrowIcon: @Composable () -> Unit = {
    Icon(painter = painterResource(R.drawable.ic_arrow_back), contentDescription = "Volver")
  }
}
