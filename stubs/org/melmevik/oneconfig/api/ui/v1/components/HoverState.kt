// Stand-in for OneConfig's hover state (the maker's library, not served): an interaction source to
// hand to a control and whether the pointer is over it now.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

class HoverState(val interactionSource: MutableInteractionSource, private val hover: State<Boolean>) {
    val hovered: Boolean get() = hover.value
}

@Composable
fun rememberHoverState(): HoverState {
    val source = remember { MutableInteractionSource() }
    val hovered = source.collectIsHoveredAsState()
    return remember(source) { HoverState(source, hovered) }
}
