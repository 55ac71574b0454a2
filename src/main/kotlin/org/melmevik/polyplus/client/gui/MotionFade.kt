package org.melmevik.polyplus.client.gui

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.tween

import org.melmevik.design.ui.a11y.Motion

/**
 * Under reduced motion, replaces [spec] with a plain tween of the standard duration.
 */
fun <T> fadeSpec(spec: FiniteAnimationSpec<T>): FiniteAnimationSpec<T> =
    if (Motion.reduced) tween(Motion.standard) else spec

/**
 * [distance], or none while motion is reduced.
 */
fun motionDistance(distance: Float): Float = if (Motion.reduced) 0f else distance
