/*
 * Clears the currently focused element whenever a tap lands in the pointer-input scope this
 * handler is invoked with, whatever the tap position.
 */
package co.velverel.app.pickup.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputScope

class FocusClearTapHandler(
    private val focus: FocusManager,
) {
    suspend operator fun invoke(scope: PointerInputScope) {
        scope.detectTapGestures {
            focus.clearFocus()
        }
    }
}
