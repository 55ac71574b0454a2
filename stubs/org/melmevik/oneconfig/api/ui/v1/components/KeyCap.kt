// Stand-in for OneConfig's key cap (the maker's library, not served): a key's name in a small
// outlined box, as a hint of which key to press.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

@Composable
fun KeyCap(key: String, modifier: Modifier = Modifier) {
    val theme = OneConfigTheme.current
    Box(modifier.border(1.dp, theme.borderColor, theme.shapes.small).padding(horizontal = 6.dp, vertical = 2.dp)) {
        Text(key, color = theme.textColorSecondary, style = theme.typography.caption)
    }
}
