// Stand-in for OneConfig's liquid-glass surface (the maker's library, not served): there is no
// backdrop blur here, so glass is a plain translucent light fill in the shape, with a faint rim
// when raised.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

fun Modifier.liquidGlass(shape: Shape, raised: Boolean = true): Modifier {
    val glass = background(Color.White.copy(alpha = 0.10f), shape)
    return if (raised) glass.border(1.dp, Color.White.copy(alpha = 0.18f), shape) else glass
}
