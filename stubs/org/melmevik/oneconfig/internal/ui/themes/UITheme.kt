// Stand-in for OneConfig's built-in colour themes (the maker's library, internals, not served): a
// theme of a palette family (Catppuccin, Nord, ...) in its light or dark variant, with whether it
// draws liquid glass or the Minecraft style; the family themes the callers name, each in its
// palette's own accent and surface colours.
package org.melmevik.oneconfig.internal.ui.themes

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.oneconfig.api.ui.v1.theme.ThemeStyle

class UITheme(
    name: String,
    val group: String,
    light: Boolean,
    primary: Color,
    surface: Color,
    val liquidGlass: Boolean = false,
    val isMinecraftStyle: Boolean = false,
    popupShape: Shape = RoundedCornerShape(10.dp),
) : OneConfigTheme.Theme(
    name, surface = surface, primary = primary,
    control = if (light) Color(0xFFDDE0E5) else Color(0xFF2E323A),
    text = if (light) Color(0xFF16181C) else Color(0xFFF0F0F0),
    textColorSecondary = if (light) Color(0xFF4A4F58) else Color(0xFFB4B8C0),
    mutedText = if (light) Color(0xFF6B707A) else Color(0xFF8A8F99),
    borderColor = if (light) Color(0xFFC4C8CF) else Color(0xFF3A3F48),
    popupShape = popupShape,
    style = if (liquidGlass) ThemeStyle.Glass else if (isMinecraftStyle) ThemeStyle.Pixel else ThemeStyle.Frosted,
)

fun UITheme.getPalette(): Palette = Palette(group)
@get:JvmName("paletteOf")
val UITheme.palette: Palette get() = getPalette()

val catppuccinLatte = UITheme("Catppuccin Latte", "Catppuccin", true, Color(0xFF8839EF), Color(0xFFEFF1F5))
val catppuccinFrappe = UITheme("Catppuccin Frappé", "Catppuccin", false, Color(0xFFCA9EE6), Color(0xFF303446))
val catppuccinMacchiato = UITheme("Catppuccin Macchiato", "Catppuccin", false, Color(0xFFC6A0F6), Color(0xFF24273A))
val catppuccinMocha = UITheme("Catppuccin Mocha", "Catppuccin", false, Color(0xFFCBA6F7), Color(0xFF1E1E2E))
val nordDark = UITheme("Nord Dark", "Nord", false, Color(0xFF88C0D0), Color(0xFF2E3440))
val nordLight = UITheme("Nord Light", "Nord", true, Color(0xFF5E81AC), Color(0xFFECEFF4))
