// Stand-in for OneConfig's icon (the maker's library, not served): the icon art isn't shipped, so
// an icon is a plain placeholder, the first letter of its file name in the tint (the text colour
// when none is given, or with its original colours), centred in the space given. The callers name
// the icon and its tint in more than one way.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

@Composable
fun Icon(
    path: String = "",
    contentDescription: String? = null,
    modifier: Modifier = Modifier,
    tint: Color? = null,
    originalColors: Boolean = false,
    name: String? = null,
    icon: String? = name,
    color: Color? = tint,
    mood: Color? = color,
    size: TextUnit = TextUnit.Unspecified,
) {
    val theme = OneConfigTheme.current
    val described = if (contentDescription != null) modifier.semantics { this.contentDescription = contentDescription } else modifier
    Box(described, contentAlignment = Alignment.Center) {
        val ink = if (originalColors) theme.textColorSecondary else mood ?: theme.text
        val file = icon ?: path
        Text(file.substringAfterLast('/').substringBefore('.').take(1).uppercase(), color = ink, style = theme.typography.caption.merge(fontSize = size))
    }
}

/** An icon given its tint before its modifier, all in place (named calls take the form above); no icon draws nothing. */
@Composable
fun Icon(iconPath: String?, tint: Color, modifier: Modifier) {
    if (iconPath != null) Icon(iconPath, null, modifier, tint)
}
