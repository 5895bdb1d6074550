/*
 * Clears keyboard focus whenever a tap lands on the element this pointer input handler is attached
 * to.
 */
package co.velverel.app.delivery

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class DismissFocusOnTap(
    private val focus: FocusManager,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Keeps listening for taps until the pointer input is cancelled.
        detectTapGestures(
            onTap = { focus.clearFocus() },
        )
    }
}
