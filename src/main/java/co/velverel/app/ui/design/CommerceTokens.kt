/*
 * Fixed dp sizes for commerce card corners, padding, section gaps and tap targets.
 */
package co.velverel.app.ui.design

/** Shared layout metrics for commerce screens, in dp. */
object CommerceTokens {
    const val cardCornerRadiusDp = 22
    const val contentPaddingDp = 20
    const val sectionSpacingDp = 20
    const val minimumTapTargetDp = 48
}
