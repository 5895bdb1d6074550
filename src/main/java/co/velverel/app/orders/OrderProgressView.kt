/*
 * Renders an order's tracking progress as a Compose layout: a heading, then either an exception
 * card or a vertical stepper built from progress.steps. Each step row draws a circular marker (a
 * checkmark when complete, the step number otherwise) and a connector line down to the next row,
 * with the step title beside it. Where progress.detail appears depends on state: inside the
 * exception card, under a current step, or below the list when every step is complete. The outer
 * column is a polite live region, so accessibility services announce content changes without
 * interrupting.
 */
package co.velverel.app.orders

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Takes an immutable OrderProgress and holds no state of its own, so the whole layout follows each
 * new progress value passed in by the caller.
 */
@Composable
fun OrderProgressView(progress: OrderProgress, modifier: Modifier = Modifier) {
    val colors = MaterialTheme.colorScheme
    Column(
        modifier = modifier.fillMaxWidth().semantics { liveRegion = LiveRegionMode.Polite },
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Seguimiento del pedido", style = MaterialTheme.typography.titleMedium)
        // A non-null exception takes precedence and replaces the stepper entirely; the step list
        // is only drawn when exception is null.
        progress.exception?.let { exception ->
            Column(
                modifier = Modifier.fillMaxWidth()
                    .background(colors.surfaceVariant, RoundedCornerShape(16.dp))
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(exception, color = colors.onSurface, fontWeight = FontWeight.SemiBold)
                Text(progress.detail, color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
        } ?: run {
            Column {
                progress.steps.forEachIndexed { index, step ->
                    val current = step.state == OrderStepState.CURRENT
                    val complete = step.state == OrderStepState.COMPLETE
                    val stateLabel = when (step.state) {
                        OrderStepState.COMPLETE -> "Completado"
                        OrderStepState.CURRENT -> "Estado actual"
                        OrderStepState.UPCOMING -> "Pendiente"
                    }
                    // IntrinsicSize.Min makes the row as tall as its tallest child, which lets the
                    // marker column's fillMaxHeight and the connector's weight stretch to the text
                    // column's height. mergeDescendants folds the title and texts into one
                    // accessibility node whose state comes from stateLabel.
                    Row(
                        modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min)
                            .semantics(mergeDescendants = true) { stateDescription = stateLabel },
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Column(
                            modifier = Modifier.width(32.dp).fillMaxHeight(),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Box(
                                modifier = Modifier.size(32.dp)
                                    .background(if (complete) colors.primary else colors.surface, CircleShape)
                                    .border(
                                        if (current) 3.dp else 1.dp,
                                        if (current || complete) colors.primary else colors.outlineVariant,
                                        CircleShape,
                                    ),
                                contentAlignment = Alignment.Center,
                            ) {
                                if (complete) {
                                    Canvas(Modifier.size(16.dp)) {
                                        // The checkmark is two round-capped strokes meeting at
                                        // (0.42 width, 0.78 height); on the 16dp canvas that joint
                                        // sits at about 6.7dp across and 12.5dp down, and the
                                        // fractions keep the shape if the canvas size changes.
                                        drawLine(colors.onPrimary, Offset(size.width * .15f, size.height * .52f), Offset(size.width * .42f, size.height * .78f), 2.dp.toPx(), StrokeCap.Round)
                                        drawLine(colors.onPrimary, Offset(size.width * .42f, size.height * .78f), Offset(size.width * .88f, size.height * .22f), 2.dp.toPx(), StrokeCap.Round)
                                    }
                                } else {
                                    // clearAndSetSemantics hides the digit from accessibility, so
                                    // the merged row is announced by its title and stateLabel
                                    // rather than a bare number.
                                    Text((index + 1).toString(), modifier = Modifier.clearAndSetSemantics {}, color = if (current) colors.primary else colors.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                                }
                            }
                            // Every step except the last gets a connector, coloured primary only
                            // when this step is complete. Its weight fills the space left below
                            // the 32dp marker, and its minimum height keeps a visible line on
                            // short rows.
                            if (index < progress.steps.lastIndex) {
                                Box(Modifier.width(2.dp).weight(1f).heightIn(min = 12.dp).background(if (complete) colors.primary else colors.outlineVariant))
                            }
                        }
                        // The 16dp bottom padding is the only gap between rows, because the
                        // enclosing Column sets no spacing; the connector spans this gap.
                        Column(
                            modifier = Modifier.weight(1f).padding(top = 4.dp, bottom = 16.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            // Upcoming titles are dimmed, and only the current step is bold.
                            Text(step.title, color = if (step.state == OrderStepState.UPCOMING) colors.onSurfaceVariant else colors.onSurface, fontWeight = if (current) FontWeight.Bold else FontWeight.Medium, style = MaterialTheme.typography.bodyLarge)
                            if (current) {
                                Text("Ahora", color = colors.primary, style = MaterialTheme.typography.labelMedium)
                                Text(progress.detail, color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                            }
                        }
                    }
                }
            }
            // all returns true for an empty list, so with no steps the detail text is still shown
            // here. If steps remain but none is current, detail is not shown anywhere.
            if (progress.steps.all { it.state == OrderStepState.COMPLETE }) {
                Text(progress.detail, color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
