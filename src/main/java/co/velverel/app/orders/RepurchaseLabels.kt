/*
 * Holds four composable row lambdas, each showing one fixed Spanish label; as object properties
 * they are built once and the same instances are reused.
 */
package co.velverel.app.orders

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object RepurchaseLabels {
  /**
   * The RowScope receiver means each lambda can only run as a Row's content.
   */
  internal val repurchaseLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Volver a comprar")
  }
  internal val closeLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Cerrar")
  }
  internal val viewCartLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Ver carrito")
  }
  internal val addToCartLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Añadir al carrito")
  }
}
