// Stand-in for OneConfig's badge tones (the maker's library, not served): the colour a badge
// tells its meaning by.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.ui.graphics.Color

enum class BadgeTone(val color: Color?) {
    Neutral(null),
    Accent(null),
    Success(Color(0xFF2E9E5B)),
    Warning(Color(0xFFD99A1E)),
    Danger(Color(0xFFE5484D)),
}
