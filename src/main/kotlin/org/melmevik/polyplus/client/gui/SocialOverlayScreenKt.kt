/*
 * Grows the social overlay in when it opens, starting at 90% scale and reaching full size. The
 * tween length comes from OneConfig's animation time. When the open animation is off, a 1 ms tween
 * makes the window appear at once.
 */
@file:JvmName("SocialOverlayScreenKt")

package org.melmevik.polyplus.client.gui

import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.melmevik.oneconfig.api.ui.v1.OneConfigPrefs
import org.melmevik.oneconfig.internal.ThemeConfig
import org.melmevik.oneconfig.internal.ui.components.RetainedVisibility
import kotlin.math.pow

private const val OPEN_HIDDEN_SCALE = 0.9f

/** Exponential ease-out used for the open animation. */
private val EaseOutExpo = Easing { x -> if (x >= 1f) 1f else 1f - 2f.pow(-10f * x) }

/** Grows the overlay window in when it opens, following OneConfig's open-animation
 *  setting and animation time. */
@Composable
fun SocialOpenAnimation(content: @Composable () -> Unit) {
    // Converts the time to milliseconds with a floor of 1; for example, 0.35 gives 350 ms.
    val openMillis =
        if (OneConfigPrefs.getGuiOpenAnimation()) {
            (ThemeConfig.animationTime * 1000f).toInt().coerceAtLeast(1)
        } else {
            1
        }
    RetainedVisibility(
        visible = true,
        enter = tween(openMillis, easing = EaseOutExpo),
        exit = tween(1),
        modifier = Modifier.fillMaxSize(),
        initialScale = OPEN_HIDDEN_SCALE,
    ) {
        content()
    }
}
