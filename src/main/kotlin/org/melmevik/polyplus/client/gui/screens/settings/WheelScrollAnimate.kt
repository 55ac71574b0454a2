/*
 * Moves the scroll state to the rounded target offset, jumping at once under reduced motion and
 * animating otherwise.
 */
package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.foundation.ScrollState
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion

internal suspend fun animateWheelTarget(
    state: ScrollState,
    target: Ref.FloatRef,
) {
    // ScrollState offsets are whole pixels, so a target of 41.6 scrolls to 42.
    val offset = target.element.roundToInt()
    if (Motion.reduced) state.scrollTo(offset) else state.animateScrollTo(offset)
}
