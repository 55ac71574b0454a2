/*
 * ends the claim reveal: the exit progress eases to 0 over 120 ms, with no animation under reduced
 * motion, and then onClose runs.
 */
package org.melmevik.polyplus.client.gui.events

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import org.melmevik.design.ui.a11y.Motion

/**
 * the exit for the claim reveal: animates the exit progress down to 0 unless reduced motion is on, then closes.
 */
internal suspend fun runClaimRevealClose(exit: Animatable<Float, AnimationVector1D>, onClose: () -> Unit) {
    // animateTo suspends until the animation ends, so onClose waits for it.
    if (!Motion.reduced) exit.animateTo(0f, tween(durationMillis = 120, easing = FastOutSlowInEasing))
    onClose()
}
