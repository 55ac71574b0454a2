// Stand-in for OneConfig's tooltip child hover (the maker's library, not served): a control inside
// a TooltipBox reports that the pointer is on it, and the box's own tooltip stays hidden meanwhile.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.compositionLocalOf

internal val LocalTooltipChildHovers = compositionLocalOf<MutableState<Int>?> { null }

@Composable
fun TooltipChildHover(hovered: Boolean) {
    val hovers = LocalTooltipChildHovers.current ?: return
    DisposableEffect(hovered, hovers) {
        if (hovered) hovers.value++
        onDispose { if (hovered) hovers.value-- }
    }
}
