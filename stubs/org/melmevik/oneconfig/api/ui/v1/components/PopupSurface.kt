// Stand-in for OneConfig's popup surface (the maker's library, not served): a popup's fill and
// outline in the theme's popup colours; a sampled one lets what is behind show through a little.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

fun Modifier.popupSurface(shape: Shape? = null, sampled: Boolean = true): Modifier = composed {
    val theme = OneConfigTheme.current
    val outline = shape ?: theme.popupShape
    val fill = if (sampled) theme.popupBackground.copy(alpha = theme.popupBackground.alpha * 0.92f) else theme.popupBackground
    clip(outline).background(fill, outline).border(1.dp, theme.borderColor, outline)
}
