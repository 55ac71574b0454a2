package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

/**
 * The backdrop behind the menus when the panorama isn't drawn: the theme's surface shading down to
 * black, with the glass panels that [glass] holds laid over it as lighter frosted plates.
 */
@Composable
internal fun MenuBackdrop(modifier: Modifier, glass: MenuGlass) {
    val theme = OneConfigTheme.current
    val panels = glass.panels.values.toList()
    Canvas(modifier) {
        drawRect(Brush.verticalGradient(listOf(theme.surface, Color.Black)))
        drawPanoramaOverlay(this)
        for (panel in panels) {
            drawRoundRect(
                color = theme.text.copy(alpha = 0.06f),
                topLeft = Offset(panel.centerX - panel.halfWidth, panel.centerY - panel.halfHeight),
                size = Size(panel.halfWidth * 2, panel.halfHeight * 2),
                cornerRadius = CornerRadius(panel.radius),
            )
        }
    }
}

/** Shades the menu backdrop so the menus' text reads over it: clear at the top, darker toward the bottom. */
fun drawPanoramaOverlay(scope: DrawScope) {
    scope.drawRect(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.15f), Color.Black.copy(alpha = 0.55f))))
}
