package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import org.melmevik.polyplus.client.gui.usableScale
import org.melmevik.polyplus.client.gui.usableSize
import org.melmevik.polyplus.client.gui.lobbyshell.localRootSize
import kotlin.math.max
import kotlin.math.min

// Sizes the pause content to the measured size (or the constraints before the first
// measurement) and provides the scaled density and root size to the content.
@Composable
private fun BoxWithConstraintsScope.pauseRootLayout(
    screen: OneClientPauseScreen,
    measuredState: MutableState<IntSize>,
) {
    val platformDensity = LocalDensity.current
    val measured = measuredState.value
    val maxWidthPx = maxWidth.value * platformDensity.density
    val maxHeightPx = maxHeight.value * platformDensity.density
    // Before the first measurement the state holds zero, so the constraint size is used instead,
    // converted from dp to px; 800 dp at density 2 gives 1600 px.
    val widthPx = measured.width.takeIf { it > 0 }?.toFloat() ?: maxWidthPx
    val heightPx = measured.height.takeIf { it > 0 }?.toFloat() ?: maxHeightPx
    if (!usableSize(widthPx, heightPx)) return

    // Scale against a 1600x900 reference layout, never below 0.72.
    val layoutScale = max(min(widthPx / 1600f, heightPx / 900f), 0.72f)
    // A 1024x768 px root gives min(0.64, 0.85) = 0.64, raised to 0.72. The Density is rebuilt only
    // when the scale or font scale changes.
    val rootDensity = remember(layoutScale, platformDensity.fontScale) {
        Density(
            density = usableScale(layoutScale),
            fontScale = usableScale(platformDensity.fontScale),
        )
    }
    // Content sees the scaled density, so its dp sizes follow layoutScale.
    CompositionLocalProvider(
        LocalDensity provides rootDensity,
        localRootSize provides Size(widthPx, heightPx),
    ) {
        pauseRootBody(widthPx, layoutScale, screen)
    }
}

private fun GraphicsLayerScope.menuRowGraphicsLayer(enabled: Boolean, disabledAlpha: Float) {
    alpha = if (enabled) 1f else disabledAlpha
}
