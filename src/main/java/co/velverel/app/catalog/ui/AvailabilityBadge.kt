/*
 * Shows a product's stock state as a small filled circle beside a short Spanish label, picking the
 * label and dot color from the PublicAvailability value and the current Material theme.
 */
package co.velverel.app.catalog.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import co.velverel.app.catalog.model.PublicAvailability
import co.velverel.app.ui.theme.Success
import co.velverel.app.ui.theme.Warning

/**
 * Stock indicator: a colored dot followed by a label.
 */
@Composable
fun AvailabilityBadge(availability: PublicAvailability) {
    // The dark theme's background color selects brighter dot colors.
    val isNight = MaterialTheme.colorScheme.background == Color(0xFF242621)
    // Destructures a label and color pair; because this when is used as an expression over the
    // enum, it must cover every value, so a new availability value will not compile until it gets
    // a branch here.
    val (label, color) = when (availability) {
        PublicAvailability.AVAILABLE -> "Disponible" to if (isNight) Color(0xFF59C785) else Success
        PublicAvailability.LOW_STOCK -> "Pocas unidades" to if (isNight) Color(0xFFF0B040) else Warning
        // Out of stock uses the scheme's error color in both themes, so isNight plays no part in
        // this branch.
        PublicAvailability.UNAVAILABLE -> "Agotado" to MaterialTheme.colorScheme.error
    }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier,
    ) {
        // An 8 dp box with a circular background draws the dot; it has no content of its own.
        Box(
            Modifier
                .size(8.dp)
                .background(color, CircleShape),
        )
        Spacer(Modifier.width(6.dp))
        // The label uses onSurfaceVariant rather than the status color, so only the dot carries
        // the status color.
        Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
