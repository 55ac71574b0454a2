// Stand-in for OneConfig's section header (the maker's library, not served): a section's title in
// small, muted, medium-weight text (upper case when asked), with padding around it.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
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
) {
    val theme = OneConfigTheme.current
    Text(
        if (uppercase) text.uppercase() else text,
        modifier.padding(padding),
        color = theme.mutedText,
        style = theme.typography.small.copy(fontWeight = FontWeight.Medium),
        maxLines = 1,
    )
}

/** A section header given its text as its title. */
@Composable
fun SectionHeader(title: String, modifier: Modifier, contentPadding: PaddingValues) =
    SectionHeader(text = title, modifier = modifier, contentPadding = contentPadding)
