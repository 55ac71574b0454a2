// Stand-in for OneConfig's badge colours (the maker's library, not served): a badge's fill, border and
// text colour, given in place of its tone (the callers name them in more than one way).
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.ui.graphics.Color

class BadgeColors(
    backgroundColor: Color = Color.Transparent,
    foregroundColor: Color = Color.Unspecified,
    borderColor: Color = Color.Transparent,
    text: Color = foregroundColor,
    val border: Color = borderColor,
    val background: Color = backgroundColor,
    val content: Color = text,
)
