/*
 * Supplies one fixed Spanish label as row-scoped content, ready for a button's content slot.
 */
package co.velverel.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val viewAddressesTextButtonContent: @Composable RowScope.() -> Unit = { Text("Ver mis domicilios") }
