/*
 * Renders single-line labels that shorten themselves with a trailing ellipsis when they exceed the
 * width their layout allows. CardLabel reads that width from BoxWithConstraints and gets the
 * display string from the private ellipsize extension. It attaches a tooltip only when the result
 * differs from the input. Both measure and draw with the same style, so the cut matches what
 * appears on screen.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import org.melmevik.design.ui.components.Text
import org.melmevik.design.ui.components.TooltipBox
import org.melmevik.design.ui.components.TooltipPlacement
import org.melmevik.design.ui.theme.PolyTheme

private const val ELLIPSIS = "\u2026"

/**
 * Label that renders `text` ellipsized to `modifier`'s allocated width (so it truncates only
 * when it would otherwise clip) and that shows the full `text` in an AboveStart tooltip.
 */
@Composable
fun CardLabel(
    text: String,
    color: Color,
    fontSize: TextUnit,
    modifier: Modifier = Modifier,
    fontWeight: FontWeight = FontWeight.Normal,
) {
    val style = PolyTheme.current.typography.body.copy(fontSize = fontSize, fontWeight = fontWeight)
    val measurer = rememberTextMeasurer()
    BoxWithConstraints(modifier) {
        val maxWidth = constraints.maxWidth
        // The keys make measuring rerun only when the text, the style, the width or the measurer
        // changes.
        val shown = remember(text, style, maxWidth, measurer) { measurer.ellipsize(text, style, maxWidth) }
        TooltipBox(
            tooltip = if (shown != text) text else null,
            modifier = Modifier,
            placement = TooltipPlacement.AboveStart,
        ) {
            // Clip and no wrapping are used because the string already fits, so Text must not wrap
            // it or add its own ellipsis.
            Text(shown, color = color, style = style, maxLines = 1, overflow = TextOverflow.Clip, softWrap = false)
        }
    }
}

/**
 * Tail ellipsis: if `text` fits `maxWidth`, return as-is, otherwise binary-search the longest
 * prefix+`…` that does. Surrogate pairs are kept whole (trim one UTF-16 unit if the cut lands
 * between a high/low surrogate pair).
 */
private fun TextMeasurer.ellipsize(text: String, style: TextStyle, maxWidth: Int): String {
    // Int.MAX_VALUE is an unbounded constraint, so there is no width to fit into.
    if (maxWidth == Int.MAX_VALUE) return text
    if (measure(text, style, softWrap = false, maxLines = 1).size.width <= maxWidth) return text
    var lo = 0
    var hi = text.length
    while (lo < hi) {
        // Rounding up keeps mid above lo, so `lo = mid` always makes progress; with lo=3 and hi=4,
        // mid is 4 rather than 3.
        val mid = (lo + hi + 1) / 2
        val end = if (mid > 0 && Character.isHighSurrogate(text[mid - 1])) mid - 1 else mid
        // trimEnd keeps a space from sitting before the ellipsis, as in "foo …".
        val candidate = text.substring(0, end).trimEnd() + ELLIPSIS
        if (measure(candidate, style, softWrap = false, maxLines = 1).size.width <= maxWidth) lo = mid else hi = mid - 1
    }
    // If no prefix fits, lo ends at 0 and the label becomes the ellipsis alone, even when that too
    // is wider than maxWidth.
    val end = if (lo > 0 && Character.isHighSurrogate(text[lo - 1])) lo - 1 else lo
    return text.substring(0, end).trimEnd() + ELLIPSIS
}
