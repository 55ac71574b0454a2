// Stand-in for org.melmevik.design's radial menu entry (the maker's library, not served): one slice
// of a radial menu, its label, icon, an optional note shown in the hub while it is aimed at, and
// whether it can be picked; a slice may bring its own colour and a drawn icon (the ping wheel's kinds).
package org.melmevik.design.ui.components

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

class RadialMenuItem(val label: String, val icon: String?, val note: String? = null, val enabled: Boolean = true) {
    var color: Color? = null
        private set
    var drawIcon: (DrawScope.(Size, Color) -> Unit)? = null
        private set

    constructor(label: String, image: String?, hint: String?, color: Color, icon: DrawScope.(Size, Color) -> Unit) : this(label, image, hint) {
        this.color = color
        drawIcon = icon
    }
}
