// Stand-in for OneConfig's focus ring (the maker's library, not served): in keyboard mode
// (A11y.keyboardMode) a control holding keyboard focus is framed 2 dp in the theme's text colour, in
// its shape, as the startup intro frames its focused button; the stand-in controls put it before the
// modifier that makes them focusable.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.a11y.A11y
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

fun Modifier.focusRing(shape: Shape = RoundedCornerShape(6.dp)): Modifier = composed {
    var focused by remember { mutableStateOf(false) }
    val ink = OneConfigTheme.current.text
    onFocusEvent { focused = it.hasFocus }.then(if (focused && A11y.keyboardMode) Modifier.border(2.dp, ink, shape) else Modifier)
}
