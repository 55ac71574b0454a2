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
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigUITheme
import org.melmevik.oneconfig.api.ui.v1.theme.ThemeStyle
import org.melmevik.oneconfig.internal.ui.shell.ShellController
import org.melmevik.oneconfig.internal.ui.themes.LocalTheme
import org.melmevik.oneconfig.internal.ui.themes.surfaceOpacity
import kotlin.math.cos
import kotlin.math.sin

/** Classpath root of the main-menu assets. */
const val SOCIAL_ASSETS = "assets/polyplus/mainmenu/"

// Fixed colours that don't follow the theme.
val SocialScrim = Color(0xB3000000)
val SocialWindowScrim = Color(0x40_000000)
val SocialDangerColor = Color(0xFFFF5A5A)
val SocialSuccessColor = Color(0xFF239A60)

/** Destructive-action red used by Kit, a softer shade than [SocialDangerColor]. */
val KitDangerColor = Color(0xFFE35B5B)

/** Shared warning colour. */
val SocialWarnColor = Color(0xFFF5A623)

/** Contrast floor for readable text - WCAG AA for normal-size text. */
private const val MIN_TEXT_CONTRAST = 4.5f

/** Offset added to relative luminance in the contrast ratio. */
private const val LUMINANCE_OFFSET = 0.05f

/** How finely [legibleOn] walks the source-to-ink ramp. */
private const val READABLE_STEPS = 10

/**
 * Ratio of the lighter to the darker luminance, each plus 0.05, so it runs from 1 to 21. Example:
 * white on black gives 1.05 / 0.05 = 21, and equal colours give 1.
 */
private fun luminanceContrast(first: Color, second: Color): Float {
    val lighter = maxOf(first.luminance(), second.luminance()) + LUMINANCE_OFFSET
    val darker = minOf(first.luminance(), second.luminance()) + LUMINANCE_OFFSET
    return lighter / darker
}

/**
 * Contrast of [text] as actually drawn: composited over [surface], which itself sits over [scene].
 */
private fun contrastOver(scene: Color, text: Color, surface: Color): Float {
    // The order matters: the surface is composited over the scene first, then the text over that
    // result. With a translucent surface, the drawn surface and the contrast depend on what lies
    // behind.
    val drawnSurface = surface.compositeOver(scene)
    val drawnText = text.compositeOver(drawnSurface)
    return luminanceContrast(drawnText, drawnSurface)
}

/** Checks [text] on [surface] over both a black and a white scene and keeps the worse contrast. */
private fun meetsTextContrast(text: Color, surface: Color): Boolean {
    // The scene behind the surface is not known here, so the colour must pass over both a black
    // and a white backdrop. The lower ratio decides.
    val worst = minOf(
        contrastOver(Color.Black, text, surface),
        contrastOver(Color.White, text, surface),
    )
    return worst >= MIN_TEXT_CONTRAST
}

/**
 * [preferred] wherever it reads against [surface], else [preferred] blended toward the theme's text
 * [ink] in the first step that does (fully [ink] if none does).
 */
private fun legibleOn(preferred: Color, ink: Color, surface: Color): Color {
    // Walks tenths from 0 to 10; step 0 is the preferred colour unchanged, so it is kept whenever
    // it already passes. If no step passes, the fallback of 10 gives plain ink. Example: if only
    // steps 3 and later pass, the result is 30% of the way to ink.
    val step = (0..READABLE_STEPS).firstOrNull { tenths ->
        meetsTextContrast(lerp(preferred, ink, tenths / 10f), surface)
    } ?: READABLE_STEPS
    return lerp(preferred, ink, step / 10f)
}

/**
 * Readable rendering of a fixed [color]: the colour itself where it reaches [MIN_TEXT_CONTRAST] on
 * the theme's [popup surface][OneConfigUITheme.popupBackground], else stepped toward the theme's text
 * colour.
 */
@Composable
private fun readableText(color: Color): Color {
    val theme = OneConfigTheme.current
    return legibleOn(color, theme.textColor, theme.popupBackground)
}

/** Destructive-action text/icon colour: [SocialDangerColor] made legible on the current theme. */
val SocialDangerText: Color @Composable get() = readableText(SocialDangerColor)

/** The success counterpart of [SocialDangerText]. */
val SocialSuccessText: Color @Composable get() = readableText(SocialSuccessColor)

/** The warning counterpart of [SocialDangerText]. */
val SocialWarnText: Color @Composable get() = readableText(SocialWarnColor)

/**
 * Border stroke for themed panels: a diagonal gradient of the theme's text colour at low alpha,
 * rebuilt whenever the text colour changes.
 */
val SocialPanelBorderBrush: Brush @Composable get() {
    val ink = OneConfigTheme.current.textColor
    // Keyed on the ink colour, so the brush object is reused until the theme's text colour
    // changes.
    return remember(ink) {
        panelBorderBrush(ink)
    }
}

private const val PANEL_BORDER_ANGLE_DEG = 20.0

private fun panelBorderBrush(ink: Color): Brush = object : ShaderBrush() {
    override fun createShader(size: Size): Shader {
        val radians = Math.toRadians(PANEL_BORDER_ANGLE_DEG)
        val angleX = cos(radians).toFloat()
        val angleY = sin(radians).toFloat()

        // Measure the size of the component and project it onto the angle axis so the gradient runs
        // edge to edge regardless of the panel's aspect ratio.
        val projection = size.width * angleX + size.height * angleY
        val origin = Offset.Zero
        val target = Offset(projection * angleX, projection * angleY)

        // The stops are symmetric, so both ends are at alpha 0.5 and the middle dips to 0.15.
        return LinearGradientShader(
            from = origin,
            to = target,
            colors = listOf(
                ink.copy(alpha = 0.5f),
                ink.copy(alpha = 0.15f),
                ink.copy(alpha = 0.5f)
            ),
            colorStops = listOf(0.0f, 0.5f, 1.0f)
        )
    }
}

// Aliases of the OneConfig theme tokens, so the Social UI follows the current theme.
val SocialTextPrimary: Color @Composable get() = OneConfigTheme.current.textColor
val SocialTextSecondary: Color @Composable get() = OneConfigTheme.current.textColorSecondary
val SocialBorderColor: Color @Composable get() = OneConfigTheme.current.borderColor

/** Window shape: the theme's background shape. */
val SocialWindowShape: Shape @Composable get() = OneConfigTheme.current.backgroundShape

/** Width of the border stroke traced around a themed panel. */
val SocialBorderWidth: Dp = 1.dp

/** Heavier variant of [SocialBorderWidth]. */
val SocialPanelBorderWidth: Dp = 1.5.dp

/** Default page opacity (percent) that [surfaceOpacity] scales against. */
private const val DEFAULT_PAGE_OPACITY = 88f
private const val FULL_OPACITY = 100f
private const val LIGHT_PANEL_ALPHA = 0.92f
private const val PANEL_ALPHA_FLOOR = 0.72f

/** Whether the theme's popup surfaces are translucent. */
val OneConfigUITheme.translucentSurfaces: Boolean get() = popupBackground.alpha < 1f

val liquidGlassTheme: Boolean @Composable get() = OneConfigTheme.current.style == ThemeStyle.Glass

/**
 * Applies the page-opacity setting [wandOpacity] (0-100) to [color]. A translucent theme scales its
 * own alpha relative to [defaultPct]; an opaque theme takes the setting directly.
 */
@Composable
private fun surfaceOpacity(color: Color, wandOpacity: Float, defaultPct: Float): Color {
    // Example: on a translucent theme, alpha 0.8 at setting 88 stays 0.8 and at 44 becomes 0.4. On
    // an opaque theme, setting 88 gives alpha 0.88 whatever the colour's own alpha.
    val alpha = if (OneConfigTheme.current.translucentSurfaces) {
        color.alpha * wandOpacity / defaultPct
    } else {
        wandOpacity / FULL_OPACITY
    }
    // Scaling can exceed 1, for example 0.95 * 100 / 88 ≈ 1.08, so the result is clamped to 0 to
    // 1.
    return color.copy(alpha = alpha.coerceIn(0f, 1f))
}

/** Window background: the theme's page background at the configured page opacity. */
val SocialWindowBackground: Color @Composable get() =
    surfaceOpacity(OneConfigTheme.current.pageBackground, ShellController.shared.appearance.pageOpacity, DEFAULT_PAGE_OPACITY)

/** Modal-panel shape: the theme's popup shape. */
val SocialPanelShape: Shape @Composable get() = OneConfigTheme.current.popupShape

/** Modal-panel surface fill: the theme's popup background. */
val SocialPopupBackground: Color @Composable get() = OneConfigTheme.current.popupBackground

/** Card surface fill: the theme's mod-card background. */
val SocialCardBackground: Color @Composable get() = OneConfigTheme.current.modCardBackground

/** Shape of small text fields. */
val SocialFieldShape: Shape @Composable get() = OneConfigTheme.shapes.medium

/** The fill a recessed control sits on: the theme's component background. */
val SocialControlBackground: Color @Composable get() = OneConfigTheme.current.componentBackground

/** The hover outline of a recessed control: the theme's secondary text colour. */
val SocialHoverBorder: Color @Composable get() = OneConfigTheme.current.textColorSecondary

/**
 * A low-alpha wash of an accent colour marking a selected control. The alpha is the same for every
 * accent so each one reads with the same strength.
 */
val Color.asSocialSelected: Color get() = copy(alpha = 0.22f)

/**
 * The shell panel surface, derived from the theme's page background: on a glass theme the page
 * background at the configured page opacity, on a translucent light theme the popup background at
 * [LIGHT_PANEL_ALPHA], otherwise the page background with its alpha floored at [PANEL_ALPHA_FLOOR].
 */
val PanelSurface: Color  @Composable get() {
    val t = OneConfigTheme.current
    val authored = t.pageBackground
    return when {
        // Glass: apply the page-opacity setting through OneConfig's own surface opacity.
        t.style == ThemeStyle.Glass -> surfaceOpacity(LocalTheme.current, authored, ShellController.shared.appearance.pageOpacity, DEFAULT_PAGE_OPACITY)
        // Translucent light theme: use the popup background so the panel stands out from the page.
        authored.alpha < 1f && t.isLight() -> t.popupBackground.copy(alpha = LIGHT_PANEL_ALPHA)
        // Keep very translucent page backgrounds from leaving the panel near-invisible.
        authored.alpha < PANEL_ALPHA_FLOOR -> authored.copy(alpha = PANEL_ALPHA_FLOOR)
        else -> authored
    }
}

/**
 * Elevated card surface: the theme's component background composited over its popup background, so
 * a fully transparent component fill still yields a visible card.
 */
val CardSurface: Color @Composable get() = OneConfigTheme.current.componentBackground.compositeOver(OneConfigTheme.current.popupBackground)
