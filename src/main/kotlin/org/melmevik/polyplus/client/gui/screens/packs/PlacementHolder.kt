package org.melmevik.polyplus.client.gui.screens.packs

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.ui.unit.IntOffset

/** Per-tile holder for the animation of its placement offset. */
internal class PlacementHolder {
    /**
     * Starts null and holds no animation until one is assigned.
     */
    var anim: Animatable<IntOffset, AnimationVector2D>? = null
}
