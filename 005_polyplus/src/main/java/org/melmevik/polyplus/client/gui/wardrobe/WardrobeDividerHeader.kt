/*
 * Draws a centred section header inside a row. Two dividers of equal weight split the free width
 * on either side of the entry's label. The label is upper-cased and drawn on one line with the
 * caller's text style and line colour.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import org.melmevik.design.ui.components.Divider
import org.melmevik.design.ui.components.Text

internal class WardrobeDividerHeader(
    private val entry: WardrobeEntry,
) : @Composable (RowScope.(TextStyle, Color) -> Unit) {
    @Composable
    override fun invoke(
        receiver: RowScope,
        labelStyle: TextStyle,
        lineColor: Color,
    ) {
        with(receiver) {
            Divider(Modifier.weight(1f))
            // The entry must be a WardrobeEntry.Divider, or the cast throws.
            Text(
                text = (entry as WardrobeEntry.Divider).label.uppercase(),
                color = lineColor,
                style = labelStyle,
                maxLines = 1,
            )
            Divider(Modifier.weight(1f))
        }
    }
}
