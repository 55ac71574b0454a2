// Stand-in for OneConfig's menu row size (the maker's library, not served).
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

enum class MenuItemSize(val height: Dp) {
    Compact(28.dp),
    Regular(34.dp),
}
