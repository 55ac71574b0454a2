// Stand-in for OneConfig's theme (the maker's library, not served): the text styles, colours and
// shapes the components draw with; a dark and a light variant of each built-in theme, one of them
// active (the dark PolyFrosted theme until another is activated), or one provided round some content.
package org.melmevik.oneconfig.api.ui.v1.theme

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object OneConfigTheme {
    class Typography(ink: Color = Color(0xFFF0F0F0), fontFamily: FontFamily = FontFamily.Default) {
        val body = TextStyle(color = ink, fontSize = 14.sp, fontFamily = fontFamily)
        val bodyMedium = body.copy(fontWeight = FontWeight.Medium)
        val bodyStrong = body.copy(fontWeight = FontWeight.SemiBold)
        val label = TextStyle(color = ink, fontSize = 13.sp, fontWeight = FontWeight.Medium, fontFamily = fontFamily)
        val rowTitle = label
        val small = TextStyle(color = ink, fontSize = 12.sp, fontFamily = fontFamily)
        val bodySmall = small
        val caption = TextStyle(color = ink, fontSize = 11.sp, fontFamily = fontFamily)
        val heading = TextStyle(color = ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = fontFamily)
        val titleMedium = heading
        val titleSmall = label.copy(fontWeight = FontWeight.SemiBold)
        val title = TextStyle(color = ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, fontFamily = fontFamily)
    }

    class Shapes(
        val pill: Shape = CircleShape,
        val circle: Shape = CircleShape,
        val micro: Shape = RoundedCornerShape(2.dp),
        val small: Shape = RoundedCornerShape(4.dp),
        val medium: Shape = RoundedCornerShape(8.dp),
    )

    open class Theme(
        val name: String = "PolyFrosted Dark",
        val surface: Color = Color(0xFF1B1D22),
        val scrim: Color = Color(0x99000000),
        val primary: Color = Color(0xFF2F6FDB),
        val control: Color = Color(0xFF2E323A),
        val text: Color = Color(0xFFF0F0F0),
        val textColorSecondary: Color = Color(0xFFB4B8C0),
        val mutedText: Color = Color(0xFF8A8F99),
        val borderColor: Color = Color(0xFF3A3F48),
        val modCardBackground: Color = Color(0xFF24272E),
        val chipBackground: Color = Color(0xFF33363E),
        val danger: Color = Color(0xFFE5484D),
        val shadowColor: Color = Color(0x66000000),
        val shadowEnabled: Boolean = true,
        val translucentSurfaces: Boolean = false,
        val fontFamily: FontFamily = FontFamily.Default,
        val backgroundShape: Shape = RoundedCornerShape(12.dp),
        val popupShape: Shape = RoundedCornerShape(10.dp),
        val buttonShape: Shape = RoundedCornerShape(8.dp),
        val typography: Typography = Typography(text, fontFamily),
        val style: ThemeStyle = if (translucentSurfaces) ThemeStyle.Glass else ThemeStyle.Frosted,
    ) {
        // OneConfig's names for the colours and shapes above.
        val textColor: Color get() = text
        val textPrimary: Color get() = text
        val textSecondary: Color get() = textColorSecondary
        val textTertiary: Color get() = mutedText
        val componentBackground: Color get() = control
        val elevatedSurfaceColor: Color get() = control
        val popupBackground: Color get() = surface
        val pageBackground: Color get() = surface
        val pageSurface: Color get() = surface
        val scrimColor: Color get() = scrim
        val accent: Color get() = primary
        val accentColor: Color get() = primary
        val accentBrush: Brush get() = SolidColor(primary)
        val accentOutlineColor: Color get() = primary.copy(alpha = 0.7f)
        val accentTextColor: Color get() = if (primary.luminance() > 0.5f) Color.Black else Color.White
        val onMedia: Color get() = Color.White
        val onMediaShadow: Color get() = Color.Black
        val border: Color get() = borderColor
        val outline: Color get() = borderColor
        fun shape(radius: Dp): Shape = RoundedCornerShape(radius)
        val card: Color get() = modCardBackground
        val cardSecondary: Color get() = chipBackground
        val actionSurface: Color get() = control
        val onBgAlt: Color get() = textColorSecondary
        val error: Color get() = danger
        val warning: Color get() = Color(0xFFD99A1E)
        val controlBorderColor: Color get() = borderColor
        val controlThumbColor: Color get() = Color.White
        val isLight: Boolean get() = surface.luminance() > 0.5f
        val disabledAlpha: Float get() = 0.4f
        val hoverOverlayAlpha: Float get() = 0.08f
        val circleShape: Shape get() = CircleShape
        val checkBoxShape: Shape get() = RoundedCornerShape(4.dp)
        val modCardShape: Shape get() = backgroundShape
        val sideBarNavigationEntryShape: Shape get() = buttonShape
        val shapes: Shapes get() = Shapes()
    }

    /** A light theme of [name]: light surfaces, dark text. */
    fun light(name: String, primary: Color = Color(0xFF2F6FDB), popupShape: Shape = RoundedCornerShape(10.dp), style: ThemeStyle = ThemeStyle.Frosted) = Theme(
        name, surface = Color(0xFFF2F3F5), scrim = Color(0x66000000), primary = primary, control = Color(0xFFDDE0E5),
        text = Color(0xFF16181C), textColorSecondary = Color(0xFF4A4F58), mutedText = Color(0xFF6B707A),
        borderColor = Color(0xFFC4C8CF), modCardBackground = Color(0xFFE6E8EC), chipBackground = Color(0xFFD6D9DF),
        shadowColor = Color(0x33000000), popupShape = popupShape, style = style,
    )

    val POLYFROSTED_DARK = Theme()
    val POLYFROSTED_LIGHT = light("PolyFrosted Light")
    val GLASS_DARK = Theme("Glass Dark", surface = Color(0xCC1B1D22), translucentSurfaces = true, popupShape = RoundedCornerShape(16.dp))
    val GLASS_LIGHT = light("Glass Light", popupShape = RoundedCornerShape(16.dp), style = ThemeStyle.Glass)
    val MINECRAFT_DARK = Theme("Minecraft Dark", surface = Color(0xFF313131), primary = Color(0xFF3C8527), popupShape = RoundedCornerShape(0.dp),
        backgroundShape = RoundedCornerShape(0.dp), buttonShape = RoundedCornerShape(0.dp), style = ThemeStyle.Pixel)
    val MINECRAFT_LIGHT = light("Minecraft Light", Color(0xFF3C8527), RoundedCornerShape(0.dp), ThemeStyle.Pixel)

    fun builtIn(): List<Theme> = listOf(POLYFROSTED_DARK, POLYFROSTED_LIGHT, GLASS_DARK, GLASS_LIGHT, MINECRAFT_DARK, MINECRAFT_LIGHT)

    /** The theme the player picked, or null while the default one is shown. */
    var active: Theme? by mutableStateOf(null)
        private set

    fun activate(theme: Theme) {
        active = theme
    }

    private val LocalProvided = staticCompositionLocalOf<Theme?> { null }

    /** Draws [content] in [theme] in place of the active one. */
    @Composable
    fun Provide(theme: Theme, content: @Composable () -> Unit) = CompositionLocalProvider(LocalProvided provides theme, content = content)

    val current: Theme
        @Composable @ReadOnlyComposable get() = LocalProvided.current ?: active ?: POLYFROSTED_DARK

    /** The current theme's accent and text styles, outside composition too. */
    val accent: Color get() = (active ?: POLYFROSTED_DARK).primary
    val typography: Typography get() = (active ?: POLYFROSTED_DARK).typography

    /** A strong widget colour: the current text colour, to be drawn faintly. */
    val strongWidget: Color get() = (active ?: POLYFROSTED_DARK).text

    /** A rounded shape of [radius] (the built-in themes round every corner alike). */
    fun shape(radius: Dp): Shape = RoundedCornerShape(radius)

    /** The brand logo the shell shows in place of OneConfig's. */
    var logo: String? = null
        private set

    fun overrideLogo(path: String) {
        logo = path
    }
}
