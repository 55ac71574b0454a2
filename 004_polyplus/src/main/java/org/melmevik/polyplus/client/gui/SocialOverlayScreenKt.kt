@file:JvmName("SocialOverlayScreenKt")

package org.melmevik.polyplus.client.gui

import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import kotlin.math.pow
import org.melmevik.oneconfig.api.ui.v1.OneConfigPrefs
import org.melmevik.oneconfig.internal.ThemeConfig
import org.melmevik.oneconfig.internal.ui.components.RetainedVisibility

/** How far the card starts shrunk by before settling at full size. */
private const val OPEN_HIDDEN_SCALE = 0.9f

/** Exponential ease-out curve -- ~zero velocity at the end for a soft settle. */
private val EaseOutExpo = Easing { x ->
    if (x >= 1f) 1f else 1f - 2.0.pow((-10f * x).toDouble()).toFloat()
}

/** Plays the open animation around [content], timed by OneConfig's GUI open-animation settings. */
@Composable
fun SocialOpenAnimation(content: @Composable () -> Unit) {
    // visible is always true, so the enter tween is the animation that plays. Exit is a 1 ms
    // tween.
    RetainedVisibility(
        visible = true,
        enter = tween(
            durationMillis = if (OneConfigPrefs.guiOpenAnimation) {
                (ThemeConfig.animationTime * 1000f).toInt().coerceAtLeast(1)
            } else {
                // With open animations turned off, a 1 ms tween shows the card at once.
                1
            },
            easing = EaseOutExpo,
        ),
        exit = tween(durationMillis = 1),
        modifier = Modifier.fillMaxSize(),
        exitTargetScale = OPEN_HIDDEN_SCALE,
    ) {
        content()
    }
}
