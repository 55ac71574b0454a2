/*
 * Supplies the colors, shapes and borders for the social UI. Most tokens are @Composable getters
 * that read PolyTheme.current when they are read, so they follow the active theme and must be used
 * inside composition. Status colors are kept raw for fills. Their text variants are blended toward
 * the theme's text color until a luminance-contrast check against the popup background passes.
 * Surface fills combine theme backgrounds with the shell's user page-opacity setting. The panel
 * border is a gradient shader that is sized to each stroke when it is drawn.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.LinearGradientShader
import androidx.compose.ui.graphics.Shader
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import org.melmevik.design.ui.internal.themes.LocalTheme
import org.melmevik.design.ui.internal.themes.surfaceOpacity
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.design.ui.theme.PolyThemeData
import org.melmevik.design.ui.theme.ThemeStyle
import org.melmevik.oneconfig.internal.ui.shell.ShellController

/** Resource path prefix for the social module's image assets. */
const val SOCIAL_ASSETS = "assets/polyplus/mainmenu/"

// Scrims drawn behind social windows and popups.
internal val SocialScrim = Color(0xB3000000)
internal val SocialWindowScrim = Color(0x40000000)

// Status colors.
val SocialDangerColor = Color(0xFFFF5A5A)
val SocialSuccessColor = Color(0xFF239A60)

val KitDangerColor = Color(0xFFE35B5B)
val SocialWarnColor = Color(0xFFF5A623)

// Status colors must read as text on the theme's panels: lerp them toward the theme's text
// color until a WCAG-style relative-luminance contrast clears the bar.
private const val MIN_TEXT_CONTRAST = 4.5f
/**
 * Both luminances get this offset, so the ratio never divides by zero and stays between 1 and 21.
 */
private const val LUMINANCE_OFFSET = 0.05f
private const val READABLE_STEPS = 10
/**
 * For white on black the ratio is (1 + 0.05) / (0 + 0.05) = 21, and the order of the two arguments
 * does not matter.
 */
private fun luminanceContrast(first: Color, second: Color): Float {
    val la = first.luminance() + LUMINANCE_OFFSET
    val lb = second.luminance() + LUMINANCE_OFFSET
    return max(la, lb) / min(la, lb)
}

/** Contrast of [text] drawn over [surface], with the surface itself composited over [scene]. */
private fun contrastOver(scene: Color, text: Color, surface: Color): Float {
    // The surface is first composited over the scene, because a translucent surface looks
    // different over black than over white.
    val backdrop = surface.compositeOver(scene)
    // The text is also composited, so translucent text is measured as it would actually be drawn.
    return luminanceContrast(text.compositeOver(backdrop), backdrop)
}

/** The bar must be cleared whether the surface sits over black or over white. */
private fun meetsTextContrast(text: Color, surface: Color): Boolean =
    min(contrastOver(Color.Black, text, surface), contrastOver(Color.White, text, surface)) >= MIN_TEXT_CONTRAST

/**
 * The steps 0 to READABLE_STEPS become fractions 0.0 to 1.0 through the division by 10f.
 */
private fun legibleOn(color: Color, ink: Color, surface: Color): Color {
    // The steps are tried in order and the first passing step wins, so the result stays as close
    // to the raw color as the bar allows. For example, if step 3 is the first to pass, the result
    // is 30% of the way to ink. If no step passes, the result is the full ink color.
    val mix = (0..READABLE_STEPS).firstOrNull { meetsTextContrast(lerp(color, ink, it / 10f), surface) }
        ?: READABLE_STEPS
    return lerp(color, ink, mix / 10f)
}

/** Keeps [color] where it reads; eases toward the theme's text color to clear the bar. */
@Composable
private fun readableText(color: Color): Color {
    val theme = PolyTheme.current
    // Contrast is always judged against the popup background, wherever the text is actually drawn.
    return legibleOn(color, theme.textColor, theme.popupBackground)
}

/** Text-legible variants for captions, errors and inline copy; the raw tokens stay for fills, icon glyphs and status dots. */
val SocialDangerText @Composable get() = readableText(SocialDangerColor)
val SocialSuccessText @Composable get() = readableText(SocialSuccessColor)
val SocialWarnText @Composable get() = readableText(SocialWarnColor)

/** Standard border width for social controls. */
internal val SocialBorderWidth = 1.dp

/** Border width for social panels. */
internal val SocialPanelBorderWidth = 1.5.dp

/** Direction of the panel border gradient, in degrees. */
private const val PANEL_BORDER_ANGLE_DEG = 20.0

private fun panelBorderBrush(ink: Color): Brush = object : ShaderBrush() {
    override fun createShader(size: Size): Shader {
        // At 20 degrees the axis is about (0.94, 0.34), a shallow diagonal running down and to the
        // right.
        val angle = Math.toRadians(PANEL_BORDER_ANGLE_DEG)
        val ux = cos(angle).toFloat()
        val uy = sin(angle).toFloat()
        // Project the whole rect onto the gradient axis so the ramp covers every stroke.
        val len = size.width * ux + size.height * uy
        // The gradient runs from the top-left corner to the bottom-right corner's projection on
        // the axis. It is brighter at both ends and fainter in the middle. For a 100×50 rect, len
        // is about 111.1, so the end point is about (104.4, 38.0).
        return LinearGradientShader(
            from = Offset.Zero,
            to = Offset(ux * len, uy * len),
            colors = listOf(
                ink.copy(alpha = 0.50f),
                ink.copy(alpha = 0.15f),
                ink.copy(alpha = 0.50f),
            ),
            colorStops = listOf(0f, 0.5f, 1f),
        )
    }
}

/** Gradient border brush for panels, tinted with the theme's text color. */
val SocialPanelBorderBrush: Brush @Composable get() {
    val ink = PolyTheme.current.textColor
    // Rebuilt per ink only — createShader receives the stroke size on its own.
    return remember(ink) { panelBorderBrush(ink) }
}

/** Primary text — routed through the theme. */
val SocialTextPrimary @Composable get() = PolyTheme.current.textColor
val SocialTextSecondary @Composable get() = PolyTheme.current.textColorSecondary
val SocialBorderColor @Composable get() = PolyTheme.current.borderColor

/** Window shape: the theme's background shape. */
val SocialWindowShape @Composable get() = PolyTheme.current.backgroundShape

/** A theme has translucent surfaces when its popup background is not fully opaque. */
val PolyThemeData.translucentSurfaces: Boolean get() = popupBackground.alpha < 1f

/** Whether the current theme uses the glass style. */
val polyGlassTheme @Composable get() = PolyTheme.current.style == ThemeStyle.Glass

/**
 * Applies the user's opacity [percent] to [color]. Translucent themes scale the color's own alpha
 * relative to [defaultPercent]; opaque themes use the percentage directly.
 */
@Composable
private fun surfaceOpacity(color: Color, percent: Float, defaultPercent: Float): Color {
    // On translucent themes the color keeps its own alpha, scaled by the slider. For example,
    // alpha 0.8 at percent 44 with a default of 88 gives 0.4.
    val alpha = if (PolyTheme.current.translucentSurfaces) {
        color.alpha * percent / defaultPercent
    } else {
        // On opaque themes the color's own alpha is ignored and percent 44 simply gives alpha
        // 0.44.
        percent / FULL_OPACITY
    }
    // Percents above the default can push the scaled alpha past 1, so it is clamped.
    return color.copy(alpha = alpha.coerceIn(0f, 1f))
}

/**
 * At this slider value, translucent themes keep their background's own alpha unchanged.
 */
private const val DEFAULT_PAGE_OPACITY = 88f
private const val FULL_OPACITY = 100f
private const val LIGHT_PANEL_ALPHA = 0.92f
/**
 * This is the lowest alpha a non-glass, non-light panel is allowed to have.
 */
private const val PANEL_ALPHA_FLOOR = 0.72f

/** Shell windows fill with the theme's page background at the user-configured opacity. */
val SocialWindowBackground @Composable get() = surfaceOpacity(
    PolyTheme.current.pageBackground,
    ShellController.shared.appearance.pageOpacity,
    DEFAULT_PAGE_OPACITY
)

/** Panel shape: the theme's popup shape. */
val SocialPanelShape @Composable get() = PolyTheme.current.popupShape

/** Popup/card surface: the theme's popup background. */
val SocialPopupBackground @Composable get() = PolyTheme.current.popupBackground

/** Raised-surface fill for a mod card, taken from the theme. */
val SocialCardBackground @Composable get() = PolyTheme.current.modCardBackground

/**
 * Unlike the other tokens, this reads PolyTheme.shapes rather than PolyTheme.current.
 */
val SocialFieldShape @Composable get() = PolyTheme.shapes.medium

/** Resting backdrop for control pills, taken from the theme's component background. */
val SocialControlBackground @Composable get() = PolyTheme.current.componentBackground

/** Emphasized secondary border — theme-routed. */
val SocialHoverBorder @Composable get() = PolyTheme.current.textColorSecondary

/** Selected-state wash: the same color at a light alpha. */
val Color.asSocialSelected get() = copy(alpha = 0.22f)

/**
 * The shared panel surface. Glass themes apply the page-opacity slider through the design
 * system; translucent light themes use the popup background; otherwise the page background is
 * kept, with its alpha raised to a minimum.
 */
internal val PanelSurface: Color @Composable get() {
    val theme = PolyTheme.current
    val glass = theme.pageBackground
    return if (theme.style == ThemeStyle.Glass) {
        // Glass themes use the design system's surfaceOpacity through LocalTheme, not the private
        // helper in this file.
        LocalTheme.current.surfaceOpacity(
            glass,
            ShellController.shared.appearance.pageOpacity,
            DEFAULT_PAGE_OPACITY
        )
    } else if (glass.alpha < 1f && theme.isLight) {
        // Light translucent themes ignore the opacity slider and use the popup background at a
        // fixed 0.92 alpha.
        theme.popupBackground.copy(alpha = LIGHT_PANEL_ALPHA)
    } else if (glass.alpha < PANEL_ALPHA_FLOOR) {
        // The remaining translucent backgrounds are only raised, never lowered. An alpha of 0.5
        // becomes 0.72, while 0.8 is kept as it is.
        glass.copy(alpha = PANEL_ALPHA_FLOOR)
    } else {
        // Fully opaque page backgrounds reach this branch and are returned unchanged.
        glass
    }
}

/** Card fill: the theme's component background composited over its popup background. */
internal val CardSurface: Color @Composable get() =
    PolyTheme.current.componentBackground.compositeOver(PolyTheme.current.popupBackground)
