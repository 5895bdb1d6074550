/*
 * Requests focus through reasonFocus, which must already be attached to a focusable composable.
 */
package co.velverel.app.orders

import androidx.compose.ui.focus.FocusRequester

private suspend fun requestReasonFocus(reasonFocus: FocusRequester) {
    reasonFocus.requestFocus()
}
