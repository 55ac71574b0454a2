// Stand-in for the maker's image filtering choice (org.melmevik.compose, not served), as Compose's.
package org.melmevik.compose.render

enum class FilterQuality(val compose: androidx.compose.ui.graphics.FilterQuality) {
    None(androidx.compose.ui.graphics.FilterQuality.None),
    Low(androidx.compose.ui.graphics.FilterQuality.Low),
}
