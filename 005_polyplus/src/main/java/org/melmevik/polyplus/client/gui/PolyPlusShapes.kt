/*
 * Theme helpers for the PolyPlus UI: they read a theme's light and style flags, find a theme's
 * opposite-appearance sibling, register pixel-style icon substitutions with PolyTheme and build
 * corner shapes from the theme. familyVariant compares family keys from getFamily across the
 * lazily built theme list. Icon aliases take effect only once registerPolyPlusPixelIcons has
 * passed them to PolyTheme. The composable members read the current theme, so they must run inside
 * composition.
 */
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
import org.melmevik.design.ui.components.Icon
import org.melmevik.design.ui.internal.themes.UITheme
import org.melmevik.design.ui.internal.themes.palette
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.design.ui.theme.PolyThemeData
import org.melmevik.design.ui.theme.ThemeStyle
import org.melmevik.oneconfig.internal.ui.themes.catppuccinFrappe
import org.melmevik.oneconfig.internal.ui.themes.catppuccinLatte
import org.melmevik.oneconfig.internal.ui.themes.catppuccinMacchiato
import org.melmevik.oneconfig.internal.ui.themes.catppuccinMocha
import org.melmevik.oneconfig.internal.ui.themes.nordDark
import org.melmevik.oneconfig.internal.ui.themes.nordLight

/**
 * These suffixes are stripped only for themes without a palette group, Light first and then Dark,
 * so "Foo Dark" and "Foo Light" both give the family "Foo".
 */
private const val LIGHT_SUFFIX = " Light"
private const val DARK_SUFFIX = " Dark"

val PolyThemeData.isLightTheme: Boolean get() = isLight

/**
 * A theme's family: its palette group, or else its name without the light/dark suffix.
 */
private fun PolyThemeData.getFamily(): String =
    (this as? UITheme)?.palette?.group
        ?: name.removeSuffix(LIGHT_SUFFIX).removeSuffix(DARK_SUFFIX)

/**
 * The list is built once, on first use, and its order matters: firstOrNull returns the built-in
 * theme before the extra Catppuccin and Nord themes when two share a family and appearance.
 */
private val familyThemes: List<PolyThemeData> by lazy {
    PolyTheme.builtIn() + listOf(
        catppuccinLatte, catppuccinMocha, catppuccinMacchiato, catppuccinFrappe,
        nordDark, nordLight,
    )
}

/** This theme's light/dark sibling within its family, used when swapping appearance modes. */
fun PolyThemeData.familyVariant(light: Boolean): PolyThemeData? {
    // A theme that already has the requested appearance is returned as-is, with no search.
    if (isLightTheme == light) return this
    val family = getFamily()
    // Returns null when the family has no theme of the requested appearance.
    return familyThemes.firstOrNull { it.getFamily() == family && it.isLightTheme == light }
}

/**
 * Pixel style is what the Minecraft naming refers to in these helpers.
 */
val PolyThemeData.isMinecraftStyle: Boolean get() = style == ThemeStyle.Pixel

val PolyThemeData.isGlassStyle: Boolean get() = style == ThemeStyle.Glass

/** True when the active theme uses the pixel style. */
val isMinecraftTheme: Boolean
    /**
     * This getter is composable because it reads PolyTheme.current, so it is only usable inside
     * composition.
     */
    @Composable
    @JvmName("isMinecraftTheme")
    get() = PolyTheme.current.isMinecraftStyle

/**
 * PolyPlus icons mapped to their pixel versions under mainmenu/minecraft/.
 */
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
 * These values are bare icon names passed to PolyTheme unchanged, while PolyPlusPixelIcons values
 * are expanded into full svg paths. Several keys share one target; for example "search-lg" and
 * "search" both map to "search".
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

/**
 * Every directory is paired with every key of both maps, so the same icon name gets an alias in
 * each of these folders.
 */
private val PixelIconDirectories = listOf(
    "assets/polyplus/mainmenu/",
    "assets/polyplus/ico/",
    "assets/polyplus/onboarding/",
)

/**
 * Registers the pixel-icon replacements for every icon directory.
 */
fun registerPolyPlusPixelIcons() {
    // Each key is "$dir$key.svg", for example "assets/polyplus/ico/sun.svg" maps to "sun". With 28
    // plus 7 keys across 3 directories this gives 105 entries. A key present in both maps would
    // end with the later PolyPlusPixelIcons value.
    val aliases = buildMap {
        PixelIconDirectories.forEach { dir ->
            MinecraftIcons.forEach { (key, value) -> put("$dir$key.svg", value) }
            // For example, "assets/polyplus/mainmenu/package-01.svg" maps to
            // "assets/polyplus/mainmenu/minecraft/minecraft-block.svg".
            PolyPlusPixelIcons.forEach { (key, value) -> 
                put("$dir$key.svg", "assets/polyplus/mainmenu/minecraft/$value.svg") 
            }
        }
    }
    // The whole map is handed over in a single call.
    PolyTheme.registerPixelIcons(aliases)
}

/** Icon drawn in the given color at the given size. */
@Composable
fun ThemedIcon(path: String, color: Color, size: Dp, modifier: Modifier = Modifier) {
    // The description is null, and the size is chained after the caller's modifier.
    Icon(path, null, modifier.size(size), color)
}

/**
 * Rounded shape whose corners follow the theme's shapes for the given radii;
 * a rectangle when the theme's shapes are not corner-based.
 */
@Composable
fun ppShapeOf(topStart: Dp = 0.dp, topEnd: Dp = 0.dp, bottomEnd: Dp = 0.dp, bottomStart: Dp = 0.dp): androidx.compose.ui.graphics.Shape {
    // Each radius is turned into a theme shape, and only the matching corner of it is kept. For
    // example, topEnd = 8.dp contributes end.topEnd.
    val start = PolyTheme.shape(topStart) as? CornerBasedShape
    val end = PolyTheme.shape(topEnd) as? CornerBasedShape
    val endBottom = PolyTheme.shape(bottomEnd) as? CornerBasedShape
    val startBottom = PolyTheme.shape(bottomStart) as? CornerBasedShape
    // If any one of the four shapes is not corner-based, all radii are dropped and a plain
    // rectangle is used.
    if (start != null && end != null && endBottom != null && startBottom != null) {
        return RoundedCornerShape(start.topStart, end.topEnd, endBottom.bottomEnd, startBottom.bottomStart)
    }
    return RectangleShape
}
