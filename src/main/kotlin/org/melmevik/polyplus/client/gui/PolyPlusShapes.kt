package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.Icon
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigUITheme
import org.melmevik.oneconfig.internal.ui.themes.UITheme
import org.melmevik.oneconfig.internal.ui.themes.catppuccinFrappe
import org.melmevik.oneconfig.internal.ui.themes.catppuccinLatte
import org.melmevik.oneconfig.internal.ui.themes.catppuccinMacchiato
import org.melmevik.oneconfig.internal.ui.themes.catppuccinMocha
import org.melmevik.oneconfig.internal.ui.themes.cornerRadiusOrNull
import org.melmevik.oneconfig.internal.ui.themes.getPalette
import org.melmevik.oneconfig.internal.ui.themes.nordDark
import org.melmevik.oneconfig.internal.ui.themes.nordLight

// theme-aware shape scaling. poly+ draws its own shapes from literal dp;
// multiplying each radius by the active theme's popup corner radius relative to
// polyfrosted dark's (clamped to 0..1) keeps them in step with the theme. a
// scale of 0 gives a plain rectangle.
// reads the theme from LocalShapeTheme when present so poly+ surfaces scale
// with the theme they were constructed against.

private const val LIGHT_SUFFIX = " Light"
private const val DARK_SUFFIX = " Dark"

/** Light background with dark text. */
val OneConfigUITheme.isLightTheme: Boolean
    get() = pageBackground.luminance() > 0.5f && textColor.luminance() < 0.5f

val OneConfigUITheme.isMinecraftStyle: Boolean
    get() = (this as? UITheme)?.isMinecraftStyle == true ||
        name == OneConfigTheme.MINECRAFT_DARK.name ||
        name == OneConfigTheme.MINECRAFT_LIGHT.name

/**
 * a UITheme's own liquidGlass flag decides, even when false. Name matching only applies to other
 * implementations. This differs from isMinecraftStyle, where either test suffices.
 */
val OneConfigUITheme.isGlassStyle: Boolean
    get() = (this as? UITheme)?.liquidGlass
        ?: (name == OneConfigTheme.GLASS_DARK.name || name == OneConfigTheme.GLASS_LIGHT.name)

// palette group when known, otherwise the name without its light/dark suffix.
private val OneConfigUITheme.family: String
    get() = (this as? UITheme)?.getPalette()?.group
        ?: name.removeSuffix(LIGHT_SUFFIX).removeSuffix(DARK_SUFFIX)

/**
 * built once on first use. Only these themes can be found as another theme's variant.
 */
private val familyThemes: List<OneConfigUITheme> by lazy {
    OneConfigTheme.builtIn() + listOf(
        catppuccinLatte,
        catppuccinMocha,
        catppuccinMacchiato,
        catppuccinFrappe,
        nordDark,
        nordLight,
    )
}

/** The light or dark theme of the same family, or null if there is none. */
fun OneConfigUITheme.familyVariant(light: Boolean): OneConfigUITheme? {
    // a theme that already matches is returned as is, even if it is absent from familyThemes.
    if (isLightTheme == light) return this
    val family = this.family
    return familyThemes.firstOrNull { it.family == family && it.isLightTheme == light }
}

/**
 * Provided around poly+ theme-aware surfaces with the theme they were built
 * against, so the shape calls inside them scale by THAT theme's popupShape size
 * rather than [OneConfigTheme.current] at draw time. null falls back to
 * [OneConfigTheme.current].
 */
val LocalShapeTheme = compositionLocalOf<OneConfigUITheme?> { null }

// poly+'s own pixel icons, keyed by upstream icon name; used on Minecraft-style
// themes. names without a dedicated glyph map to an existing one.
private val PolyPlusPixelIcons = mapOf(
    "user-01" to "user-01",
    "log-in-04" to "log-in-04",
    "log-out-04" to "log-out-04",
    "diamond-01" to "diamond-01",
    "minecraft-block" to "minecraft-block",
    "video-recorder" to "video-recorder",
    "package-01" to "minecraft-block",
)

// upstream OneConfig MC pixel set, used only for names poly+ has no pixel
// version of. resolves to OneConfig's own minecraft icon assets.
private val MinecraftIcons = mapOf(
    "settings-02" to "cog",
    "bell-01" to "bell",
    "globe-01" to "cloud",
    "message-chat-circle" to "text",
    "users-01" to "profiles",
    "x-close" to "close",
    "moon-star" to "moon",
    "sun" to "sun",
    "refresh-cw-01" to "refresh",
    "trash-01" to "trash",
    "copy-01" to "copy",
    "link-external-01" to "external-link",
    "chevron-up" to "up",
    "chevron-right" to "right-arrow",
    "chevron-left" to "left-arrow",
    "check" to "tick",
    "check-circle" to "check-circle",
    "search-lg" to "search",
    "search" to "search",
    "plus" to "plus",
    "dots-vertical" to "dots-vertical",
    "alert-triangle" to "alert-circle",
    "check-verified" to "check-circle",
    "left-arrow" to "left-arrow",
    "right-arrow" to "right-arrow",
    "loading-02" to "refresh",
    "stars" to "star",
    "zap" to "lightning-01",
)

private const val ONECONFIG_ICONS = "/assets/oneconfig/ico/"

// pixel factor for crisping our 12px art to a device-pixel multiple.
private const val PIXEL_ICON_CELLS = 12
private const val PIXEL_ICON_ROUND_UP = 0.6f // rounds up once the fraction reaches 0.4

@Composable
fun isMinecraftTheme(): Boolean = OneConfigTheme.current.isMinecraftStyle

/**
 * Resolve an icon path for the active theme. On Minecraft-style themes poly+'s
 * own pixel art wins, then OneConfig's Minecraft set; other OneConfig icons fall
 * back to their bare name. Other themes get the path unchanged. Only selection
 * changes; size and rendering belongs to [ThemedIcon].
 */
@Composable
fun themedIcon(path: String): String {
    if (!isMinecraftTheme()) return path
    // both lookups key on the file name without directory or ".svg", so any path to the same icon
    // maps alike.
    val name = path.substringAfterLast('/').removeSuffix(".svg")
    PolyPlusPixelIcons[name]?.let { return "assets/polyplus/mainmenu/minecraft/$it.svg" }
    MinecraftIcons[name]?.let { return "${ONECONFIG_ICONS}minecraft/$it.svg" }
    // unmapped OneConfig icons become a bare, slash-free name, which ThemedIcon then treats as
    // pixel art and crisps.
    return if (path.startsWith(ONECONFIG_ICONS)) name else path
}

@Composable
fun ThemedIcon(path: String, color: Color, size: Dp, modifier: Modifier = Modifier) {
    val themed = themedIcon(path)
    // pixel art (anything behind /minecraft/, or a bare name) is drawn at a
    // whole multiple of its 12px grid in device pixels so it stays crisp;
    // other icons keep the requested size.
    val pixelArt = isMinecraftTheme() && (themed.contains("/minecraft/") || !themed.contains('/'))
    val drawn = if (pixelArt) crispPixelSize(size) else size
    Icon(path = themed, tint = color, modifier = modifier.size(drawn))
}

@Composable
private fun crispPixelSize(size: Dp): Dp {
    val density = LocalDensity.current
    // worked example: 16dp at density 2 is 32px, 32/12 = 2.67, plus 0.6 is 3.27, truncated to 3,
    // so 36px (18dp). At density 1, 16px gives 1.33 + 0.6, truncated to 1, so 12px. The floor of 1
    // keeps tiny sizes from collapsing to 0, so the drawn size can exceed the one requested.
    val scale = (with(density) { size.toPx() } / PIXEL_ICON_CELLS + PIXEL_ICON_ROUND_UP)
        .toInt().coerceAtLeast(1)
    return with(density) { (scale * PIXEL_ICON_CELLS).toDp() }
}

@Composable
private fun cornerScale(): Float {
    // the surface's construction-time theme wins over the one current at draw time.
    val theme = LocalShapeTheme.current ?: OneConfigTheme.current
    // either radius being unreadable leaves shapes at their literal size rather than guessing.
    val cornerRadius = cornerRadiusOrNull(theme.popupShape) ?: return 1f
    val baseRadius = cornerRadiusOrNull(OneConfigTheme.POLYFROSTED_DARK.popupShape) ?: return 1f
    // a base radius of 0 or less would divide by zero, so it falls back to 1. Example: theme
    // radius 4dp over base 8dp gives 0.5, so ppShape(12.dp) becomes 6dp. The clamp keeps themes
    // rounder than the base from enlarging radii.
    return if (baseRadius <= 0.dp) 1f else (cornerRadius / baseRadius).coerceIn(0f, 1f)
}

/** RoundedCornerShape whose every corner scales with the active theme. */
@Composable
fun ppShape(radius: Dp): Shape {
    val k = cornerScale()
    // a scale of exactly 0 is returned as RectangleShape rather than a zero-radius rounded shape.
    return if (k <= 0f) RectangleShape else RoundedCornerShape(radius * k)
}

/** RoundedCornerShape with per-corner radii, each scaled by the active theme. */
@Composable
fun ppShapeOf(
    topStart: Dp = 0.dp,
    topEnd: Dp = 0.dp,
    bottomEnd: Dp = 0.dp,
    bottomStart: Dp = 0.dp,
): Shape {
    val k = cornerScale()
    return if (k <= 0f) RectangleShape else RoundedCornerShape(
        topStart = topStart * k,
        topEnd = topEnd * k,
        bottomEnd = bottomEnd * k,
        bottomStart = bottomStart * k,
    )
}
