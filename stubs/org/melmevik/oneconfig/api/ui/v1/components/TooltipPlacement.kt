// Stand-in for OneConfig's tooltip placement (the maker's library, not served): where a control's
// tooltip shows, relative to the control.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.ui.Alignment

enum class TooltipPlacement(val above: Boolean, val alignment: Alignment.Horizontal) {
    AboveStart(true, Alignment.Start),
    AboveCenter(true, Alignment.CenterHorizontally),
    BelowStart(false, Alignment.Start),
    BelowEnd(false, Alignment.End),
}
