// Stand-in for OneConfig's icon button defaults (the maker's library, not served): the icon's side
// for a button of a control size, half the button's height.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.ui.unit.Dp

object IconButtonDefaults {
    fun iconSize(size: ControlSize): Dp = size.height / 2
}
