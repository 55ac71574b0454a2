// Stand-in for OneConfig's UI theme material (org.melmevik.oneconfig internals, not served): the
// one theme here is opaque, not liquid glass.
package org.melmevik.oneconfig.internal.ui.themes

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

class UiTheme(val liquidGlass: Boolean = false)

val LocalTheme = staticCompositionLocalOf { UiTheme() }

/** [color] at [percent] of its opacity, as the user's page-opacity setting asks ([defaultPercent] keeps it as authored). */
fun UiTheme.surfaceOpacity(color: Color, percent: Float, defaultPercent: Float): Color =
    color.copy(alpha = (color.alpha * percent / defaultPercent).coerceIn(0f, 1f))

@JvmName("surfaceOpacityOf")
fun surfaceOpacity(theme: UiTheme, color: Color, percent: Float, defaultPercent: Float): Color =
    theme.surfaceOpacity(color, percent, defaultPercent)
