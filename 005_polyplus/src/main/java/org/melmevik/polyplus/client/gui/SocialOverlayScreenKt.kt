/*
 * Animates the social window in and out. It enters from 0.9 scale with an exponential ease-out
 * over the theme's animation time. It exits with a cubic ease-out over guiCloseAnimationMillis,
 * the same length SocialOverlayScreen waits before it closes.
 */
@file:JvmName("SocialOverlayScreenKt")

package org.melmevik.polyplus.client.gui

import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.EaseOutCubic
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import kotlin.math.pow
import org.melmevik.design.ui.internal.components.RetainedVisibility
import org.melmevik.oneconfig.api.ui.v1.OneConfigPrefs
import org.melmevik.oneconfig.internal.ThemeConfig
import org.melmevik.oneconfig.internal.ui.guiCloseAnimationMillis

private const val OPEN_HIDDEN_SCALE = 0.9f

// Exponential ease-out, used for the window's open animation and the blur fade on close.
internal val EaseOutExpo = Easing { x -> if (x >= 1f) 1f else 1f - 2f.pow(-10f * x) }

/** Visibility animation for the social overlay window. */
@Composable
fun SocialWindowAnimation(visible: Boolean, content: @Composable () -> Unit) {
    // When open animations are off, a 1 ms tween makes the window appear at once, and both lengths
    // are kept at 1 ms or more.
    val openMillis = if (OneConfigPrefs.getGuiOpenAnimation()) {
        (ThemeConfig.animationTime * 1000f).toInt().coerceAtLeast(1)
    } else {
        1
    }

    RetainedVisibility(
        visible = visible,
        enter = tween(openMillis, easing = EaseOutExpo),
        exit = tween(guiCloseAnimationMillis().toInt().coerceAtLeast(1), easing = EaseOutCubic),
        modifier = Modifier.fillMaxSize(),
        hiddenScale = OPEN_HIDDEN_SCALE,
    ) {
        content()
    }
}
