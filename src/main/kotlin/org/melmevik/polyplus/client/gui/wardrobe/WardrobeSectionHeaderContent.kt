/*
 * Lays out a wardrobe section heading as a centred single-line label between two dividers inside a
 * row.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import org.melmevik.oneconfig.api.ui.v1.components.Divider
import org.melmevik.oneconfig.api.ui.v1.components.Text

/** Section divider label + two hairlines spanning the row's leftover width. */
private class WardrobeSectionHeaderContent(private val entry: WardrobeEntry) {
    @Composable
    operator fun RowScope.invoke(style: TextStyle, color: Color) {
        // Both dividers have the same weight, so they split the leftover width evenly and keep the
        // label centred.
        Divider(Modifier.weight(1f))
        Text(
            text = (entry as WardrobeEntry.Divider).label.uppercase(),
            style = style,
            color = color,
            maxLines = 1,
        )
        Divider(Modifier.weight(1f))
    }
}
