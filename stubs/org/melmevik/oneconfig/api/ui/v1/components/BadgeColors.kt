// Stand-in for OneConfig's badge colours (the maker's library, not served): a badge's fill and its
// text colour, given in place of its tone.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.ui.graphics.Color

class BadgeColors(val background: Color, val content: Color)
