/*
 * Lays out the pause screen root at a uniform scale. It takes a pixel size from the measurement or
 * the constraints, derives a scale from it, and provides a matching Density so that children lay
 * out in reference units. It then chooses between the step-back and quick-dock screens and layers
 * toasts, play-together hooks and a curtain over them. Small helpers draw More-entry icons and dim
 * menu rows.
 */
package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.min
import org.melmevik.polyplus.client.gui.SocialToastHost
import org.melmevik.polyplus.client.gui.usableScale
import org.melmevik.polyplus.client.gui.usableSize
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyLayout
import org.melmevik.polyplus.client.gui.lobbyshell.PlayTogetherHooks
import org.melmevik.polyplus.client.gui.lobbyshell.localRootSize

/**
 * Uses the width of the ITEM_NEW bitmap, then of ITEM_OP, and otherwise 32, as dp; it is read once
 * when the file's values are initialised.
 */
private val MENU_ICON_SIZE = (if (MenuIcons.ITEM_NEW != null) MenuIcons.ITEM_NEW.width else if (MenuIcons.ITEM_OP != null) MenuIcons.ITEM_OP.width else 32).dp

@Composable
internal fun BoxWithConstraintsScope.pauseRootBox(measured: MutableState<IntSize>, screen: OneClientPauseScreen) {
    val baseDensity = LocalDensity.current
    // Prefer the measured size; fall back to the constraints until a measurement exists.
    val baseWidth = if (measured.value.width > 0) measured.value.width.toFloat() else maxWidth.value * baseDensity.density
    val baseHeight = if (measured.value.height > 0) measured.value.height.toFloat() else maxHeight.value * baseDensity.density
    // Nothing is composed when usableSize rejects the base dimensions.
    if (!usableSize(baseWidth, baseHeight)) return
    // The root is scaled uniformly against a 1600x900 reference size, never below 0.72.
    val scale = max(min(baseWidth / 1600f, baseHeight / 900f), 0.72f)
    // The density equals the scale, so 1 dp becomes scale pixels; remember rebuilds it only when
    // the scale or font scale changes.
    val fitDensity = remember(scale, baseDensity.fontScale) { Density(usableScale(scale), usableScale(baseDensity.fontScale)) }
    // localRootSize keeps the unscaled pixel size available to descendants.
    CompositionLocalProvider(LocalDensity provides fitDensity, localRootSize provides Size(baseWidth, baseHeight)) {
        Box(Modifier.fillMaxSize()) {
            // Screens switch to their narrow layout below 1300 unscaled width units.
            val narrow = baseWidth / scale < 1300f
            // Box draws children in order, so the toasts, hooks and Curtain sit above the screen.
            if (screen.stepBack) StepBackScreen(screen, narrow) else QuickDockScreen(screen, narrow)
            SocialToastHost(Modifier.align(Alignment.TopCenter).padding(top = if (screen.stepBack) LobbyLayout.top else 24.dp))
            PlayTogetherHooks(PauseHost)
            Curtain()
        }
    }
}

/**
 * Draws a More entry's bitmap icon at menu-icon size without filtering.
 */
@Composable
private fun moreEntryIcon(bitmap: ImageBitmap) {
    Image(
        bitmap = bitmap,
        contentDescription = null,
        modifier = Modifier.size(MENU_ICON_SIZE),
        filterQuality = FilterQuality.None,
    )
}

private fun GraphicsLayerScope.menuRowAlpha(available: Boolean) {
    // Unavailable rows are drawn at 40% opacity through the graphics layer, which leaves their
    // layout unchanged.
    alpha = if (available) 1f else 0.4f
}
