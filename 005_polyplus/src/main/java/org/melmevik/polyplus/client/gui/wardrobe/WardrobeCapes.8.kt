/*
 * Draws a heading row for a group of capes, with the title label followed by an info icon whose
 * hover tooltip shows the note, all styled from the current PolyTheme.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.unit.dp
import org.melmevik.design.ui.components.Icon
import org.melmevik.design.ui.components.Text
import org.melmevik.design.ui.components.TooltipBox
import org.melmevik.design.ui.components.TooltipPlacement
import org.melmevik.design.ui.theme.PolyTheme

/**
 * The note always goes to InfoTip, so the icon appears even when the note is empty.
 */
@Composable
fun CapeGroupHeading(title: String, note: String) {
    val theme = PolyTheme.current
    // The fixed 28dp height and vertical centering keep the 16dp icon level with the label, and
    // the 6dp spacing separates them.
    Row(
        Modifier
            .fillMaxWidth()
            .height(28.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, modifier = Modifier, style = theme.typography.label, color = theme.textColor)
        InfoTip(note)
    }
}

// Small info icon that shows the given text in a tooltip on hover.
@Composable
private fun InfoTip(text: String) {
    val theme = PolyTheme.current
    // The box is the same 16dp size as the icon, so the hover area matches it, and the tooltip
    // opens above it, aligned to its start.
    TooltipBox(text, Modifier.size(16.dp), TooltipPlacement.AboveStart) {
        // The tertiary tint keeps the icon quieter than the title, and the null contentDescription
        // gives it no accessibility label of its own.
        Icon(
            SVG_INFO,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            style = ColorFilter.tint(theme.textTertiary),
        )
    }
}
