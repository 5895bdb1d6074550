/*
 * Defines the fixed Spanish labels and the receipt notice for the identity screen as composable
 * lambdas. The RowScope-receiving values plug straight into button content slots, and each one
 * emits a single Text.
 */
package co.velverel.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val createAccountButtonContent: @Composable RowScope.() -> Unit = { Text("Crear cuenta o iniciar sesión") }

internal val logOutButtonContent: @Composable RowScope.() -> Unit = { Text("Cerrar sesión") }

/**
 * This takes no RowScope receiver, so it fits slots that expect a plain composable.
 */
internal val receiptNoticeTextContent: @Composable () -> Unit = {
    Text("El comprobante queda en este dispositivo. No vinculamos una recogida anterior usando tu celular, correo o nombre.")
}

internal val viewCodeStatusButtonContent: @Composable RowScope.() -> Unit = { Text("Ver código y estado") }

internal val acceptAndContinueButtonContent: @Composable RowScope.() -> Unit = { Text("Aceptar y continuar") }

internal val continueWithoutActivationButtonContent: @Composable RowScope.() -> Unit = { Text("Continuar sin activar esta cuenta") }

/**
 * It shows the same text as createAccountButtonContent but is a separate value, so either can
 * change independently.
 */
internal val createAccountSecondButtonContent: @Composable RowScope.() -> Unit = { Text("Crear cuenta o iniciar sesión") }

internal val viewPhotoOrdersButtonContent: @Composable RowScope.() -> Unit = { Text("Ver mis pedidos con fotos") }

internal val retryTextButtonContent: @Composable RowScope.() -> Unit = { Text("Reintentar") }

/**
 * It shows the same text as logOutButtonContent, tinted with the current theme's error color,
 * which is read during composition.
 */
internal val logOutErrorButtonContent: @Composable RowScope.() -> Unit = { Text("Cerrar sesión", color = MaterialTheme.colorScheme.error) }
