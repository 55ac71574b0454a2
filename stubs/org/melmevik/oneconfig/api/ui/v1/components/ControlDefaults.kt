// Stand-in for OneConfig's control presets (the maker's library, not served): media cards keep their
// fill on hover and only grow a little.
package org.melmevik.oneconfig.api.ui.v1.components

object ControlDefaults {
    val media = ControlIndication(hoverAlphaShift = 0f, scale = 0.02f)
}
