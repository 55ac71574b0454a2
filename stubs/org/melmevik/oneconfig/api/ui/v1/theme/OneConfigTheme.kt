// Stand-in for OneConfig's theme (the maker's library, not served): the text styles and colours
// the components draw with, one dark theme.
package org.melmevik.oneconfig.api.ui.v1.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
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
    )

    private val LocalTheme = staticCompositionLocalOf { Theme() }

    val current: Theme
        @Composable @ReadOnlyComposable get() = LocalTheme.current
}
