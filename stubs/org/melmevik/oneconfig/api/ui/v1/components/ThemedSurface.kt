// Stand-in for OneConfig's themed surface (the maker's library, not served): an element filled in
// the theme's colour for its kind of surface, in its shape, with the theme's shadow under a card
// unless turned off.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.foundation.background
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

fun Modifier.themedSurface(kind: SurfaceKind, shape: Shape, shadow: Boolean = true, interactive: Boolean = true, hoverable: Boolean = interactive): Modifier = composed {
    val theme = OneConfigTheme.current
    val raised = shadow && kind == SurfaceKind.Card && theme.shadowEnabled
    (if (raised) this.shadow(6.dp, shape, ambientColor = theme.shadowColor, spotColor = theme.shadowColor) else this)
        .background(if (kind == SurfaceKind.Card) theme.modCardBackground else theme.control, shape)
}
