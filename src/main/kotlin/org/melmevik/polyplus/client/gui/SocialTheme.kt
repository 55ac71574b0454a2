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
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigUITheme
import org.melmevik.oneconfig.internal.ui.shell.ShellController
import org.melmevik.oneconfig.internal.ui.themes.LocalTheme
import org.melmevik.oneconfig.internal.ui.themes.surfaceOpacity

/**
 * Visual constants for the social/main-menu screens, kept in one place so the
 * views stay cohesive.
 */
const val SOCIAL_ASSETS = "assets/polyplus/mainmenu/"

// Overlays and state accents with no exact OneConfig equivalent.
val SocialScrim = Color(0xB3000000)
/**
 * Native modal window scrim. Not theme-aware.
 */
val SocialWindowScrim = Color(0x40000000)
val SocialWarnColor = Color(0xFFF5A623)
val SocialDangerColor = Color(0xFFFF5A5A)
/** Destructive-action red used by Kit, a softer shade than [SocialDangerColor]. */
val KitDangerColor = Color(0xFFE35B5B)
val SocialSuccessColor = Color(0xFF239A60)
private const val MIN_TEXT_CONTRAST = 4.5f
// Offset used to keep relative luminance usable when sampled colours contain true black.
private const val LUMINANCE_OFFSET = 0.05f
private const val READABLE_STEPS = 10
const val DISABLED_ALPHA = 0.4f
val SocialBorderWidth = 1.dp
val SocialIndicatorBorderWidth = 1.5.dp
val SocialPanelBorderWidth = 1.5.dp
private const val PANEL_BORDER_ANGLE_DEG = 20.0
private const val DEFAULT_PAGE_OPACITY = 88f
private const val FULL_OPACITY = 100f

// A fixed translucent overlay drawn on hover/press only — guaranteed to look
// different from the resting card surface regardless of the theme behind it.
val SocialHoverOverlay = Color.Black.copy(alpha = 0.16f)

/**
 * WCAG relative-luminance contrast ratio between two colours.
 */
private fun luminanceContrast(a: Color, b: Color): Float {
    // The offset keeps the ratio finite when a colour is true black and bounds it to 1..21. Black
    // on white gives 1.05 / 0.05 = 21.
    val l1 = a.luminance() + LUMINANCE_OFFSET
    val l2 = b.luminance() + LUMINANCE_OFFSET
    return maxOf(l1, l2) / minOf(l1, l2)
}

/**
 * Contrast ratio between [text] and [surface] over a known [scene] background.
 */
private fun contrastOver(scene: Color, text: Color, surface: Color): Float {
    // Translucent text and surfaces are flattened onto the scene first, since their luminance only
    // has meaning once composited.
    val surfaceOverScene = surface.compositeOver(scene)
    return luminanceContrast(text.compositeOver(surfaceOverScene), surfaceOverScene)
}

/**
 * Worst-case contrast ratio between [text] and [surface], checked both over
 * black and over white as the scene behind it.
 */
fun textContrast(text: Color, surface: Color): Float =
    minOf(contrastOver(Color.Black, text, surface), contrastOver(Color.White, text, surface))

/**
 * 4.5 is the WCAG AA ratio for normal-size text.
 */
fun meetsTextContrast(text: Color, surface: Color): Boolean = textContrast(text, surface) >= MIN_TEXT_CONTRAST

/**
 * The original color when it reads on [surface]; otherwise the nearest readable step
 * toward [ink].
 */
fun legibleOn(color: Color, ink: Color, surface: Color): Color {
    // Step 0 is the untouched colour, so a colour that already passes comes back unchanged. If no
    // step passes, the result is full ink (step 10). The divisor 10f must stay equal to
    // READABLE_STEPS, or the steps no longer end exactly at ink.
    val steps = (0..READABLE_STEPS)
        .firstOrNull { meetsTextContrast(lerp(color, ink, it / 10f), surface) } ?: READABLE_STEPS
    return lerp(color, ink, steps / 10f)
}

@Composable
private fun readableText(color: Color): Color {
    // Contrast is only checked against popupBackground, not the surface the text is finally drawn
    // on.
    val theme = OneConfigTheme.current
    return legibleOn(color, theme.textColor, theme.popupBackground)
}

val SocialDangerText: Color @Composable get() = readableText(SocialDangerColor)
val SocialSuccessText: Color @Composable get() = readableText(SocialSuccessColor)
val SocialWarnText: Color @Composable get() = readableText(SocialWarnColor)

/**
 * The modal's border — a diagonal gradient in the theme's text ink, strongest
 * at both ends. Cached per ink colour.
 */
val SocialPanelBorderBrush: Brush @Composable get() {
    val ink = OneConfigTheme.current.textColor
    // Keyed on ink, so the brush is rebuilt only when the text colour changes.
    return remember(ink) { panelBorderBrush(ink) }
}

private fun panelBorderBrush(ink: Color): Brush = object : ShaderBrush() {
    override fun createShader(size: Size): Shader {
        val angle = Math.toRadians(PANEL_BORDER_ANGLE_DEG)
        val dx = cos(angle).toFloat()
        val dy = sin(angle).toFloat()
        // len projects the box onto the 20° direction, so the gradient end sits on the
        // perpendicular through the far corner and both corners get the strong ends. For a 400x300
        // box, len ≈ 376 + 103 ≈ 479 and the end is ≈ (450, 164).
        val len = size.width * dx + size.height * dy
        return LinearGradientShader(
            Offset.Zero,
            Offset(dx * len, dy * len),
            listOf(
                ink.copy(alpha = 0.5f),
                ink.copy(alpha = 0.15f),
                ink.copy(alpha = 0.5f),
            ),
            listOf(0f, 0.5f, 1f),
        )
    }
}
val SocialTextPrimary: Color @Composable get() = OneConfigTheme.current.textColor
val SocialTextSecondary: Color @Composable get() = OneConfigTheme.current.textColorSecondary
val SocialBorderColor: Color @Composable get() = OneConfigTheme.current.borderColor
val SocialWindowShape: Shape @Composable get() = OneConfigTheme.current.backgroundShape
/** Surfaces read as translucent glass only when the theme authors them that way. */
val OneConfigUITheme.translucentSurfaces: Boolean
    get() = popupBackground.alpha < 1f
/**
 * Whether the active UI theme opts into the liquid-glass material.
 */
val liquidGlassTheme: Boolean @Composable get() = LocalTheme.current.liquidGlass
/**
 * [color] with its alpha scaled by [percent] on translucent themes, or set from
 * [percent] outright on opaque ones.
 */
@Composable
private fun surfaceOpacity(color: Color, percent: Float, defaultPercent: Float): Color {
    // On translucent themes the authored alpha is scaled, e.g. alpha 0.8 at 100% gives 0.8 * 100 /
    // 88 ≈ 0.91. On opaque themes the percent is the alpha outright, so 88 gives 0.88. Either way
    // the result is clamped to 0..1.
    val alpha =
        if (OneConfigTheme.current.translucentSurfaces) {
            color.alpha * percent / defaultPercent
        } else {
            percent / FULL_OPACITY
        }
    return color.copy(alpha = alpha.coerceIn(0f, 1f))
}

val SocialWindowBackground: Color @Composable get() =
    surfaceOpacity(OneConfigTheme.current.pageBackground, ShellController.shared.appearance.pageOpacity, DEFAULT_PAGE_OPACITY)

val SocialPanelShape: Shape @Composable get() = OneConfigTheme.current.popupShape
val SocialPopupBackground: Color @Composable get() = OneConfigTheme.current.popupBackground
val SocialCardBackground: Color @Composable get() = OneConfigTheme.current.modCardBackground
val SocialFieldShape: Shape @Composable get() = OneConfigTheme.current.buttonShape
val SocialControlBackground: Color @Composable get() = OneConfigTheme.current.componentBackground
val SocialChipBackground: Color @Composable get() = OneConfigTheme.current.chipBackground
val SocialHoverBorder: Color @Composable get() = OneConfigTheme.current.textColorSecondary

/**
 * This replaces the alpha rather than scaling it, so any existing alpha is lost.
 */
val Color.asSocialSelected: Color get() = copy(alpha = 0.22f)

/**
 * Secondary/muted copy — the theme's own dimmed-text colour, but only when it
 * clears the contrast bar on `popupBackground`; otherwise the main text colour.
 */
val MutedText: Color @Composable get() {
    val theme = OneConfigTheme.current
    // Dark secondary text is checked against the same popup surface as the other readable colours,
    // so muted copy falls back to full ink rather than a blend.
    return if (meetsTextContrast(theme.textColorSecondary, theme.popupBackground)) {
        theme.textColorSecondary
    } else {
        theme.textColor
    }
}

const val LIGHT_TEXT_LIMIT = 0.5f
private const val LIGHT_PANEL_ALPHA = 0.92f
private const val PANEL_ALPHA_FLOOR = 0.72f

/**
 * A panel surface derived from the theme's `pageBackground`. Liquid-glass
 * themes author the surface themselves; translucent themes with dark ink use
 * `popupBackground` at [LIGHT_PANEL_ALPHA]; other translucent backgrounds are
 * floored at [PANEL_ALPHA_FLOOR]; opaque ones pass through untouched.
 */
val PanelSurface: Color @Composable get() {
    val theme = OneConfigTheme.current
    val base = theme.pageBackground
    val ui = LocalTheme.current
    // Order matters: liquid glass wins even when the later conditions hold, and the light-glass
    // test must run before the floor.
    return if (ui.liquidGlass) {
        ui.surfaceOpacity(base, ShellController.shared.appearance.pageOpacity, DEFAULT_PAGE_OPACITY)
    } else if (base.alpha < 1f && theme.textColor.luminance() < LIGHT_TEXT_LIMIT) {
        // Light glass: held near opaque.
        theme.popupBackground.copy(alpha = LIGHT_PANEL_ALPHA)
    } else if (base.alpha < PANEL_ALPHA_FLOOR) {
        // Dark glass: keeps its translucency, floored at PANEL_ALPHA_FLOOR.
        base.copy(alpha = PANEL_ALPHA_FLOOR)
    } else {
        base
    }
}

/**
 * Card fill: `componentBackground` composited over `popupBackground`.
 */
val CardSurface: Color @Composable get() {
    val theme = OneConfigTheme.current
    return theme.componentBackground.compositeOver(theme.popupBackground)
}

private const val OFF_STATE_TINT = 0.12f

/**
 * The fill of an OFF toggle: on translucent themes a faint text-colour wash over
 * the [CardSurface] it sits on; on opaque themes the plain `componentBackground`.
 */
val SocialOffStateBackground: Color @Composable get() {
    val theme = OneConfigTheme.current
    return if (theme.translucentSurfaces) {
        theme.textColor.copy(alpha = OFF_STATE_TINT).compositeOver(CardSurface)
    } else {
        theme.componentBackground
    }
}

/**
 * Dropdown/browse-box fill: [CardSurface] on translucent themes, the plain
 * `componentBackground` on opaque ones.
 */
val SocialDropdownBackground: Color @Composable get() {
    return if (OneConfigTheme.current.translucentSurfaces) {
        CardSurface
    } else {
        OneConfigTheme.current.componentBackground
    }
}
