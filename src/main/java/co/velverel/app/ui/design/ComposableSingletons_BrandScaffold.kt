/*
 * Five of these lambdas render nothing and one renders BrandTitle; since they are vals of an
 * object, each is built once, when the object is first used, and then shared.
 */
package co.velverel.app.ui.design

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Lambdas de Compose cacheadas por el compilador.
 * Evita recrear lambdas en cada recomposición.
 */
public object `ComposableSingletons$BrandScaffoldKt` {
  internal val `lambda$_1401611503`: @Composable () -> Unit = {}

  internal val `lambda$_1110000639`: @Composable () -> Unit = {}

  internal val `lambda$_1022332425`: @Composable () -> Unit = {}

  /**
   * Takes a RowScope receiver, so it fits a row-shaped slot, yet it adds no children to the row.
   */
  internal val `lambda$_1138459687`: @Composable RowScope.() -> Unit = {}

  internal val `lambda$1837905293`: @Composable () -> Unit = {
    BrandTitle()
  }

  internal val `lambda$851322604`: @Composable () -> Unit = {}
}
