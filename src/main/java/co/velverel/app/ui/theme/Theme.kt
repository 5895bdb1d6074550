/*
 * The app's Material 3 theme: a warm light scheme and a dark scheme whose background the
 * availability badge recognises, plus the success and warning colours for stock states.
 */
package co.velverel.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val Success = Color(0xFF2E7D4F)
val Warning = Color(0xFFB7791F)

@Composable
fun VelveRelTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (darkTheme) {
            darkColorScheme(primary = Color(0xFFE3B98F), background = Color(0xFF242621), surface = Color(0xFF2E302A))
        } else {
            lightColorScheme(primary = Color(0xFF6B4A2F), background = Color(0xFFF8F5F0), surface = Color.White)
        },
        content = content,
    )
}
