/*
 * Five of these lambdas render nothing and one renders BrandTitle; since they are vals of an
 * object, each is built once, when the object is first used, and then shared.
 */
package co.velverel.app.ui.design

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Lambdas de Compose compartidas, creadas una sola vez.
 * Evita recrear lambdas en cada recomposición.
 */
public object BrandScaffoldLambdas {
  internal val emptyTopBar: @Composable () -> Unit = {}

  internal val emptyHeader: @Composable () -> Unit = {}

  internal val emptyBottomBar: @Composable () -> Unit = {}

  /**
   * Takes a RowScope receiver, so it fits a row-shaped slot, yet it adds no children to the row.
   */
  internal val emptyActions: @Composable RowScope.() -> Unit = {}

  internal val brandTitle: @Composable () -> Unit = {
    BrandTitle()
  }

  internal val emptyNavigationIcon: @Composable () -> Unit = {}
}
