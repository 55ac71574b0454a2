// Stand-in for org.melmevik.design's key cap (the maker's library, not served): a key's name in a
// small framed box, as a keyboard hint.
package org.melmevik.design.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

@Composable
fun KeyCap(key: String, modifier: Modifier = Modifier) {
    val theme = OneConfigTheme.current
    val shape = RoundedCornerShape(4.dp)
    Text(
        key,
        modifier.background(theme.control, shape).border(1.dp, theme.borderColor, shape).padding(horizontal = 5.dp, vertical = 1.dp),
        color = theme.text,
        style = theme.typography.caption,
        maxLines = 1,
    )
}
