/*
 * Wraps content in an always-visible retained visibility whose enter animation uses a strong
 * ease-out curve, timed from the theme settings. The exit runs in one millisecond, so closing is
 * effectively immediate.
 */
@file:JvmName("SocialOverlayScreenKt")

package org.melmevik.polyplus.client.gui

import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.melmevik.oneconfig.internal.ThemeConfig
import org.melmevik.oneconfig.internal.ui.components.RetainedVisibility
import kotlin.math.pow

/** Strong ease-out (`1 - 2^(-10x)`): a near-instant rise that settles over the rest of the
 *  requested time. */
private val EaseOutExpo = Easing { x -> if (x >= 1f) 1f else 1f - 2.0.pow((-10f * x).toDouble()).toFloat() }

@Composable
fun SocialOpenAnimation(content: @Composable () -> Unit) {
    // Seconds become milliseconds, so 0.3 gives 300; an option that is off, or a zero time, falls
    // back to 1 so the tween still has a positive length.
    val openMillis = if (ThemeConfig.guiOpenAnimation) (ThemeConfig.animationTime * 1000f).toInt().coerceAtLeast(1) else 1
    RetainedVisibility(
        visible = true,
        enter = tween(openMillis, easing = EaseOutExpo),
        exit = tween(1),
        modifier = Modifier.fillMaxSize(),
    ) {
        content()
    }
}
