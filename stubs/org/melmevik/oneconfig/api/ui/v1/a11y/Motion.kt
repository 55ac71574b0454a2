// Stand-in for OneConfig's motion setting (the maker's library, not served): whether the player
// asked for reduced motion, and animations that then jump straight to their end (an endless one
// stays at its start).
package org.melmevik.oneconfig.api.ui.v1.a11y

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.InfiniteRepeatableSpec
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

object Motion {
    /** Whether animations are cut short. */
    @JvmStatic
    @get:JvmName("reducedValue")
    var reduced: Boolean = false

    /** [reduced] under its Java getter's name, as decompiled callers spell it. */
    @JvmStatic
    fun getReduced(): Boolean = reduced

    val Reduced: Boolean
        @JvmName("isReducedNow") get() = reduced

    /** The usual length of a transition, in milliseconds. */
    val standard: Int = 200

    fun <T> spec(spec: AnimationSpec<T>): AnimationSpec<T> = if (reduced) snap() else spec

    fun <T> finiteSpec(spec: FiniteAnimationSpec<T>): FiniteAnimationSpec<T> = if (reduced) snap() else spec

    fun enter(transition: EnterTransition): EnterTransition = if (reduced) EnterTransition.None else transition

    fun exit(transition: ExitTransition): ExitTransition = if (reduced) ExitTransition.None else transition

    @Composable
    fun animateFloatAsState(targetValue: Float, animationSpec: AnimationSpec<Float> = spring(), label: String = "motion"): State<Float> =
        androidx.compose.animation.core.animateFloatAsState(targetValue, spec(animationSpec), label = label)

    @Composable
    fun animateColorAsState(targetValue: Color, animationSpec: AnimationSpec<Color> = spring()): State<Color> =
        animateColorAsState(targetValue, spec(animationSpec), label = "motion")

    @Composable
    fun animateInfiniteFloat(initialValue: Float, targetValue: Float, animationSpec: InfiniteRepeatableSpec<Float>, label: String = "motion"): State<Float> {
        if (reduced) return remember { mutableStateOf(initialValue) }
        return rememberInfiniteTransition(label).animateFloat(initialValue, targetValue, animationSpec, label)
    }
}
