package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.ui.unit.IntSize

/** Animated panel size. Width and height animate as one [IntSize] value,
 * so the two stay in sync. */
internal class PanelSize {
    /**
     * Null until an animation is created, so readers must handle that state.
     */
    var anim: Animatable<IntSize, AnimationVector2D>? = null
}
