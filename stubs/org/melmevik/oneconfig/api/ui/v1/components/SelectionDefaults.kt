// Stand-in for OneConfig's selection colours (the maker's library, not served): the look of a
// selected row, and the colours of the text on a row, selected or not, in either look.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

object SelectionDefaults {
    /** The look selected rows have here. */
    val itemStyle: ItemSelectionStyle = ItemSelectionStyle.Subtle

    @Composable
    fun itemBackground(selected: Boolean, style: ItemSelectionStyle = itemStyle): Color {
        val theme = OneConfigTheme.current
        return when {
            !selected -> Color.Transparent
            style == ItemSelectionStyle.Accent -> theme.primary
            else -> theme.control
        }
    }

    @Composable
    fun itemContentColor(selected: Boolean, style: ItemSelectionStyle = itemStyle): Color {
        val theme = OneConfigTheme.current
        return if (selected && style == ItemSelectionStyle.Accent) theme.accentTextColor else theme.text
    }

    @Composable
    fun itemSecondaryColor(selected: Boolean, style: ItemSelectionStyle = itemStyle, unselected: Color = OneConfigTheme.current.mutedText): Color =
        if (selected && style == ItemSelectionStyle.Accent) itemContentColor(true, style).copy(alpha = 0.75f) else unselected
}
