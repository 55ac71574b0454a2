package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.oneConfigClickable
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

// Label auto-fit: each layout pass that overflows the width shrinks the font by half a point,
// stopping at 7sp.
private fun keyLegendShrink(fit: WordFit, result: TextLayoutResult) {
    // Each layout pass that overflows takes off one half-point step. Starting at 12sp, it takes up
    // to ten overflowing passes to reach 7sp.
    if (result.didOverflowWidth && fit.sp > 7f) fit.sp -= 0.5f
}

/** Tooltip content for a key. */
@Composable
private fun keyTooltipContent(target: KeyTarget) {
    KeyTooltipCard(target)
}

/** Draws the mouse body: a rim-coloured rounded rect with the face inset on top of it. In pixel
 *  style the corners are square, otherwise the corner radius is half the width. */
private fun DrawScope.mouseBodyDraw(pixel: Boolean, rim: Color, face: Color) {
    val r = if (pixel) 0f else size.width / 2f
    drawRoundRect(color = rim, topLeft = Offset.Zero, size = size, cornerRadius = CornerRadius(r))
    // The face is inset 1dp at the top and sides but its height loses 3dp, so the rim shows 2dp
    // along the bottom edge. Its radius drops by the inset and is clamped at zero, which keeps
    // pixel-style corners square.
    val b = 1.dp.toPx()
    drawRoundRect(
        color = face,
        topLeft = Offset(b, b),
        size = Size(size.width - b * 2, size.height - b * 3),
        cornerRadius = CornerRadius((r - b).coerceAtLeast(0f)),
    )
}

/**
 * When selected, the border uses the theme accent colour at 1.5dp instead of the rim colour at
 * 1dp.
 */
@Composable
private fun mouseButtonBox(
    width: Dp,
    height: Dp,
    state: KeyState,
    view: KeymapView,
    selected: Boolean,
    face: Color,
    shape: Shape,
    rim: Color,
    target: KeyTarget,
    source: MutableInteractionSource,
    hovered: State<Boolean>,
) {
    // Hovering or selecting a button lifts the 0.4 dimming, so the button under the pointer stays
    // fully visible.
    val dim = dimmed(state, view) && !hovered.value && !selected
    Box(
        Modifier
            .size(width, height)
            .alpha(if (dim) 0.4f else 1f)
            .background(face, shape)
            .border(if (selected) 1.5.dp else 1.dp, if (selected) OneConfigTheme.accent else rim, shape)
            .oneConfigClickable(
                target.label,
                // Clicking a selected button clears the selection, otherwise selects this one.
                remember(view, selected, target) { { view.onSelect(if (selected) null else target.id) } },
                shape = shape,
                hoverHighlight = false,
                interactionSource = source,
            ),
    )
}
