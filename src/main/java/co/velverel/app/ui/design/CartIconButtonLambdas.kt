/*
 * Supplies the two pieces of a cart button as shared lambdas. One draws the count badge from the
 * Int passed inside an AnimatedContentScope, and the other draws the shopping bag icon inside a
 * BoxScope.
 */
package co.velverel.app.ui.design

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Badge
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource

import co.velverel.app.R

/**
 * Lambdas de Compose compartidas, creadas una sola vez.
 * Evita recrear lambdas en cada recomposición.
 */
public object CartIconButtonLambdas {
  /**
   * A count of zero or less renders nothing, so no empty badge appears.
   */
  internal val cartCountBadge: @Composable AnimatedContentScope.(Int) -> Unit = { count ->
    if (count > 0) {
      Badge(containerColor = MaterialTheme.colorScheme.primary) {
        // The label is capped at 99, so 150 shows "99+" and 99 shows "99". The test tag lets UI
        // tests find the text.
        Text(
          text = if (count > 99) "99+" else count.toString(),
          modifier = Modifier.testTag("cart-count"),
        )
      }
    }
  }

  /**
   * The icon has no content description, so it is treated as decorative.
   */
  internal val shoppingBagIcon: @Composable BoxScope.() -> Unit = {
    Icon(painter = painterResource(R.drawable.ic_shopping_bag), contentDescription = null)
  }
}
