// Stand-in for OneConfig's theme (the maker's library, not served): the text styles and colours
// the components draw with, one dark, opaque theme.
package org.melmevik.oneconfig.api.ui.v1.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object OneConfigTheme {
    class Typography(
        val body: TextStyle = TextStyle(color = Color(0xFFF0F0F0), fontSize = 14.sp),
        val label: TextStyle = TextStyle(color = Color(0xFFF0F0F0), fontSize = 13.sp, fontWeight = FontWeight.Medium),
        val small: TextStyle = TextStyle(color = Color(0xFFF0F0F0), fontSize = 12.sp),
        val title: TextStyle = TextStyle(color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold),
    )

    class Theme(
        val typography: Typography = Typography(),
        val surface: Color = Color(0xFF1B1D22),
        val scrim: Color = Color(0x99000000),
        val primary: Color = Color(0xFF2F6FDB),
        val control: Color = Color(0xFF2E323A),
        val text: Color = Color(0xFFF0F0F0),
        val textColorSecondary: Color = Color(0xFFB4B8C0),
        val borderColor: Color = Color(0xFF3A3F48),
        val modCardBackground: Color = Color(0xFF24272E),
        val chipBackground: Color = Color(0xFF33363E),
        val backgroundShape: Shape = RoundedCornerShape(12.dp),
        val popupShape: Shape = RoundedCornerShape(10.dp),
        val buttonShape: Shape = RoundedCornerShape(8.dp),
    ) {
        // OneConfig's names for the colours above.
        val textColor: Color get() = text
        val componentBackground: Color get() = control
        val popupBackground: Color get() = surface
        val pageBackground: Color get() = surface
    }

    private val LocalTheme = staticCompositionLocalOf { Theme() }

    val current: Theme
        @Composable @ReadOnlyComposable get() = LocalTheme.current
}
