/*
 * Holds fixed Spanish labels as composable lambdas that callers pass directly as content slots, so
 * each label is defined once and every call simply emits one Text.
 */
package co.velverel.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val saveAuthorizationButtonContent: @Composable RowScope.() -> Unit = { Text("Guardar autorización") }

internal val recheckTextButtonContent: @Composable RowScope.() -> Unit = { Text("Volver a comprobar") }

/**
 * Unlike the button labels, this one takes no RowScope receiver.
 */
internal val accountAndPrivacyTitleContent: @Composable () -> Unit = { Text("Cuenta y privacidad") }

internal val backToRequestButtonContent: @Composable RowScope.() -> Unit = { Text("Volver a mi solicitud") }
