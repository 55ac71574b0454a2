// Stand-in: org.melmevik.design's built-in colour themes are OneConfig's under other names: the
// theme type, its palette family, and the material (LocalTheme) with its page-opacity helper.
package org.melmevik.design.ui.internal.themes

import androidx.compose.ui.graphics.Color
import org.melmevik.oneconfig.internal.ui.themes.Palette
import org.melmevik.oneconfig.internal.ui.themes.UiTheme
import org.melmevik.oneconfig.internal.ui.themes.getPalette
import org.melmevik.oneconfig.internal.ui.themes.surfaceOpacity as oneConfigSurfaceOpacity

typealias UITheme = org.melmevik.oneconfig.internal.ui.themes.UITheme

val UITheme.palette: Palette get() = getPalette()

val LocalTheme get() = org.melmevik.oneconfig.internal.ui.themes.LocalTheme

fun UiTheme.surfaceOpacity(color: Color, percent: Float, defaultPercent: Float): Color =
    oneConfigSurfaceOpacity(color, percent, defaultPercent)
