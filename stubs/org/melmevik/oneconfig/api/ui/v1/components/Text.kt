// Stand-in for OneConfig's text component (the maker's library, not served).
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    style: TextStyle = OneConfigTheme.current.typography.body,
) {
    BasicText(text, modifier, style = if (color == Color.Unspecified) style else style.copy(color = color))
}
