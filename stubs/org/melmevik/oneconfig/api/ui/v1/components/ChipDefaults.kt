// Stand-in for OneConfig's chip defaults (the maker's library, not served): the size chips are drawn
// at.
package org.melmevik.oneconfig.api.ui.v1.components

object ChipDefaults {
    val size: ControlSize = ControlSize.Compact
}
