// Stand-in for OneConfig's popup placement (the maker's library, not served): which side of its
// anchor a popup opens on, and which edge of the anchor it lines up with.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.ui.Alignment

enum class Placement(val above: Boolean, val alignment: Alignment.Horizontal) {
    AboveStart(true, Alignment.Start),
    AboveCenter(true, Alignment.CenterHorizontally),
    AboveEnd(true, Alignment.End),
    BelowStart(false, Alignment.Start),
    BelowEnd(false, Alignment.End),
}
