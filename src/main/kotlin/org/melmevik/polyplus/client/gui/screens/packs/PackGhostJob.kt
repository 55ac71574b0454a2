package org.melmevik.polyplus.client.gui.screens.packs

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.tween
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Animates a dragged card home: shrink to nothing when there is no target,
 * fly to the target's centre and shrink when it was dropped into a folder,
 * otherwise move to the target's top-left corner and lower the lift.
 */
private fun CoroutineScope.packGhostJob(
    target: Rect?,
    land: PackLanding,
    drag: PackDragState,
    shrink: Animatable<Float, AnimationVector1D>,
    position: Animatable<Offset, AnimationVector2D>,
    lift: Animatable<Float, AnimationVector1D>,
): Job {
    // The returned Job is only the last one launched; the other animation in the same branch runs
    // on its own.
    return when {
        target == null -> launch { shrink.animateTo(0f, tween(150)) }
        land.into != null -> {
            // Offsets by half the card size so the card's centre meets the target's centre. For
            // example, a 100x60 card with target centre (300,200) moves to (250,170).
            val centre = target.center - Offset(drag.cardSize.width / 2f, drag.cardSize.height / 2f)
            launch { position.animateTo(centre, tween(210)) }
            launch { shrink.animateTo(0f, tween(210)) }
        }
        else -> {
            launch { position.animateTo(target.topLeft, tween(210)) }
            launch { lift.animateTo(0f, tween(210)) }
        }
    }
}
