/*
 * Cancels any in-flight account sign-in when the effect is disposed; a null sign-in makes disposal
 * a no-op.
 */
package co.velverel.app.ui

import androidx.compose.runtime.DisposableEffectResult

import co.velverel.app.identity.CustomerAccountSignIn

internal class SignInDisposableEffect(
    private val accountSignIn: CustomerAccountSignIn?,
) : DisposableEffectResult {
    override fun dispose() {
        accountSignIn?.cancel()
    }
}
