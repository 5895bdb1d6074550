/*
 * Supplies the promotion-code field's fixed Spanish texts as ready composable lambdas, so callers
 * can pass them straight into slots.
 */
package co.velverel.app.promotions

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object PromotionCodeFieldTexts {
    /**
     * The RowScope receiver lets this text, like the apply and remove labels, fill row-scoped
     * content slots.
     */
    val addPromoCodeLabel: @Composable RowScope.() -> Unit = { Text("Añadir código promocional") }
    val enterCodeHint: @Composable () -> Unit = { Text("Escribe o pega tu código") }
    val promoCodeTitle: @Composable () -> Unit = { Text("Código promocional") }
    val applyLabel: @Composable RowScope.() -> Unit = { Text("Aplicar") }
    val removeLabel: @Composable RowScope.() -> Unit = { Text("Quitar") }
}
