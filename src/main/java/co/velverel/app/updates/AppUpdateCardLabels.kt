/*
 * Holds the Spanish button labels of the update card as composable lambdas, each created once in
 * this object and usable as Row-scoped content.
 */
package co.velverel.app.updates

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object AppUpdateCardLabels {
    val viewUpdateLabel: @Composable RowScope.() -> Unit = {
        Text("Ver actualizaci\u00f3n")
    }

    val checkUpdatesLabel: @Composable RowScope.() -> Unit = {
        Text("Buscar actualizaciones")
    }

    val laterLabel: @Composable RowScope.() -> Unit = {
        Text("M\u00e1s tarde")
    }
}
