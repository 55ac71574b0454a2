package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.Icon
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigUITheme
import org.melmevik.oneconfig.api.ui.v1.theme.ThemeStyle
import org.melmevik.oneconfig.internal.ui.themes.UITheme
import org.melmevik.oneconfig.internal.ui.themes.catppuccinFrappe
import org.melmevik.oneconfig.internal.ui.themes.catppuccinLatte
import org.melmevik.oneconfig.internal.ui.themes.catppuccinMacchiato
import org.melmevik.oneconfig.internal.ui.themes.catppuccinMocha
import org.melmevik.oneconfig.internal.ui.themes.nordDark
import org.melmevik.oneconfig.internal.ui.themes.nordLight
import org.melmevik.oneconfig.internal.ui.themes.palette

// Constants for theme name suffixes used in family lookup
private const val LIGHT_SUFFIX = " Light"
/**
 * Light is stripped before Dark, so for example "Nord Dark" gives family "Nord" when no palette
 * group exists.
 */
private const val DARK_SUFFIX = " Dark"

/**
 * Returns true if this [OneConfigUITheme] is a light-mode theme.
 */
val OneConfigUITheme.isLightTheme: Boolean
    get() = isLight

/**
 * Returns true if this theme uses the Minecraft [ThemeStyle.Pixel] style.
 */
val OneConfigUITheme.isMinecraftStyle: Boolean
    get() = style == ThemeStyle.Pixel

/**
 * Returns true if this theme uses the [ThemeStyle.Glass] style.
 */
val OneConfigUITheme.isGlassStyle: Boolean
    get() = style == ThemeStyle.Glass

/**
 * Returns the theme family group name.
 * Falls back to stripping " Light"/" Dark" suffixes when the group metadata is absent.
 */
private fun OneConfigUITheme.getFamily(): String =
    ((this as? UITheme)?.palette?.group) ?: name.removeSuffix(LIGHT_SUFFIX).removeSuffix(DARK_SUFFIX)

// Themes searched when looking up a family variant.
private val familyThemes: List<OneConfigUITheme> by lazy {
    // Built on first use. Order matters for familyVariant's first-match lookup.
    OneConfigTheme.builtIn() + listOf(
        catppuccinLatte, catppuccinMocha, catppuccinMacchiato, catppuccinFrappe,
        nordDark, nordLight,
    )
}

/**
 * Returns the variant of this theme's family with the requested lightness.
 * If the theme already matches, returns `this`. Returns null if no variant exists.
 */
fun OneConfigUITheme.familyVariant(light: Boolean): OneConfigUITheme? {
    if (isLightTheme == light) return this
    val family = getFamily()
    // Only reached when the lightness differs, so `this` cannot match. The first match wins, and
    // built-in themes are listed first.
    return familyThemes.firstOrNull { it.getFamily() == family && it.isLightTheme == light }
}

/**
 * Returns true if the current theme uses the Minecraft pixel style.
 */
val isMinecraftTheme: Boolean
    /**
     * Reads the composition's current theme, so it can only be read from composable code.
     */
    @Composable
    @JvmName("isMinecraftTheme")
    get() = OneConfigTheme.current.isMinecraftStyle

/**
 * Draws the icon at [path] tinted with [color] at the given [size].
 */
@Composable
fun ThemedIcon(
    path: String,
    color: Color,
    size: Dp,
    modifier: Modifier = Modifier,
) {
    // Null description marks the icon as decorative. Size is applied after the caller's modifiers.
    Icon(
        path = path,
        contentDescription = null,
        modifier = modifier.size(size),
        tint = color,
    )
}

/**
 * Creates a shape with per-corner radii that safely resolves to
 * [OneConfigTheme.shape] corner-based shapes, falling back to [RectangleShape].
 */
@Composable
fun ppShapeOf(
    topStart: Dp = 0.dp,
    topEnd: Dp = 0.dp,
    bottomEnd: Dp = 0.dp,
    bottomStart: Dp = 0.dp,
): Shape {
    // Each corner is taken from its own theme shape. If any of the four is not corner-based, the
    // whole result is a rectangle.
    val ts = OneConfigTheme.shape(topStart) as? CornerBasedShape
    val te = OneConfigTheme.shape(topEnd) as? CornerBasedShape
    val be = OneConfigTheme.shape(bottomEnd) as? CornerBasedShape
    val bs = OneConfigTheme.shape(bottomStart) as? CornerBasedShape
    return if (ts != null && te != null && be != null && bs != null) {
        RoundedCornerShape(ts.topStart, te.topEnd, be.bottomEnd, bs.bottomStart)
    } else {
        RectangleShape
    }
}

private val PolyPlusPixelIcons = mapOf(
    "user-01" to "user-01",
    "log-in-04" to "log-in-04",
    "log-out-04" to "log-out-04",
    "diamond-01" to "diamond-01",
    "minecraft-block" to "minecraft-block",
    "video-recorder" to "video-recorder",
    "package-01" to "minecraft-block",
)

/**
 * Values are bare pixel-icon names, passed through unchanged.
 */
private val MinecraftIcons = mapOf(
    "settings-02" to "cog",
    "users-01" to "profiles",
    "globe-01" to "cloud",
    "message-chat-circle" to "text",
    "bell-01" to "bell",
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

private val PixelIconDirectories = listOf(
    "assets/polyplus/mainmenu/",
    "assets/polyplus/ico/",
    "assets/polyplus/onboarding/",
)

/**
 * Each icon name is registered under all three directories, so 35 names give 105 keys. Minecraft
 * entries go in first, so a PolyPlus entry with the same key would replace it.
 */
fun registerPolyPlusPixelIcons() {
    OneConfigTheme.registerPixelIcons(
        buildMap {
            for (pixelIconDirectory in PixelIconDirectories) {
                for ((iconPath, pixelIconName) in MinecraftIcons) {
                    put("$pixelIconDirectory$iconPath.svg", pixelIconName)
                }
                for ((iconPath, pixelIconName) in PolyPlusPixelIcons) {
                    // Example: "assets/polyplus/ico/package-01.svg" maps to
                    // "assets/polyplus/mainmenu/minecraft/minecraft-block.svg". These values are
                    // full paths, unlike the bare names in MinecraftIcons.
                    put(
                        "$pixelIconDirectory$iconPath.svg",
                        "assets/polyplus/mainmenu/minecraft/$pixelIconName.svg",
                    )
                }
            }
        }
    )
}
