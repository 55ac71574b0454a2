// Stand-in for org.melmevik.design's radial menu defaults (the maker's library, not served): how
// long a closing menu fades, and its colours (silent: neutral slices, the aimed one lighter).
package org.melmevik.design.ui.components

import androidx.compose.ui.graphics.Color

object RadialMenuDefaults {
    class Palette(val slice: Color, val aimed: Color, val text: Color)

    const val fadeMillis: Long = 150L
    val silent = Palette(Color(0xFF202328), Color(0xFF3A3F48), Color(0xFFF0F0F0))
}
