// Stand-in for OneConfig's section header (the maker's library, not served): a section's title in
// small, muted, medium-weight text (upper case when asked), with padding around it; a trailing part,
// when given, follows the title in its row, handed the title's style and colour.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

@Composable
fun SectionHeader(
    text: String,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(horizontal = 4.dp, vertical = 6.dp),
    uppercase: Boolean = false,
    padding: PaddingValues = contentPadding,
    trailing: (@Composable RowScope.(TextStyle, Color) -> Unit)? = null,
) {
    val theme = OneConfigTheme.current
    val style = theme.typography.small.copy(fontWeight = FontWeight.Medium)
    val title = if (uppercase) text.uppercase() else text
    if (trailing == null) {
        Text(title, modifier.padding(padding), color = theme.mutedText, style = style, maxLines = 1)
        return
    }
    Row(modifier.padding(padding), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
        Text(title, color = theme.mutedText, style = style, maxLines = 1)
        trailing(style, theme.mutedText)
    }
}

/** A section header given its text as its title. */
@Composable
fun SectionHeader(title: String, modifier: Modifier, contentPadding: PaddingValues) =
    SectionHeader(text = title, modifier = modifier, contentPadding = contentPadding)
