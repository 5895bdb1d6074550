/*
 * Holds four composable row lambdas, each showing one fixed Spanish label; as object properties
 * they are built once and the same instances are reused.
 */
package co.velverel.app.orders

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsRepurchase {
  /**
   * The RowScope receiver means each lambda can only run as a Row's content.
   */
  internal val lambda1623398037: @Composable RowScope.() -> Unit = {
    Text(text = "Volver a comprar")
  }
  internal val lambda1683500510: @Composable RowScope.() -> Unit = {
    Text(text = "Cerrar")
  }
  internal val lambda1733492223: @Composable RowScope.() -> Unit = {
    Text(text = "Ver carrito")
  }
  internal val lambda1839371973: @Composable RowScope.() -> Unit = {
    Text(text = "Añadir al carrito")
  }
}
