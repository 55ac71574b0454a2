package org.melmevik.polyplus.client.gui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import kotlin.math.min
import org.melmevik.polyplus.client.gui.MenuScale
import org.melmevik.polyplus.client.gui.lobbyshell.LocalRootSize
import org.melmevik.polyplus.client.gui.lobbyshell.RootSize
import org.melmevik.polyplus.client.gui.scaledDensity
import org.melmevik.polyplus.client.gui.usableScale

/**
 * The page viewport. Its density follows the root size against a 1600x900 reference layout, and the
 * root size is provided to the [content].
 */
@Composable
private fun PageViewport(content: @Composable BoxScope.() -> Unit) {
    RootSize { widthPx, heightPx ->
        val outer = LocalDensity.current
        // Fit the 1600x900 layout inside the root on both axes: 1920x1080 gives min(1.2, 1.2) =
        // 1.2, while 3200x900 gives min(2.0, 1.0) = 1.0, so the tighter axis decides.
        val scale = MenuScale.scale(min(widthPx / 1600f, heightPx / 900f))
        val fontScale = outer.fontScale
        // A new Density is built only when the scale or the outer font scale changes.
        val density = remember(scale, fontScale) {
            Density(usableScale(scale), usableScale(outer.fontScale))
        }
        CompositionLocalProvider(
            LocalDensity provides density,
            LocalRootSize provides Size(widthPx, heightPx),
        ) {
            Box(Modifier.fillMaxSize()) { content() }
        }
    }
}

/**
 * The modal viewport. It uses a fixed 1.3 density scale and provides the root size to the [content].
 */
@Composable
private fun ModalViewport(content: @Composable BoxScope.() -> Unit) {
    // Unlike the page viewport, this density does not depend on the root size.
    RootSize { widthPx, heightPx ->
        CompositionLocalProvider(
            LocalDensity provides scaledDensity(1.3f),
            LocalRootSize provides Size(widthPx, heightPx),
        ) {
            Box(Modifier.fillMaxSize()) { content() }
        }
    }
}

/**
 * A full-screen page. The [content] fades in; with [lift] it also slides up while it appears. With
 * [chrome] the page gets the [NavRow] and the shell panel.
 */
@Composable
private fun BoxScope.PageContent(title: String, onBack: () -> Unit, chrome: Boolean, lift: Boolean, content: @Composable () -> Unit) {
    val revealAnim = remember { Animatable(0f) }
    // Keyed on Unit, so the reveal runs once when the page enters composition and not on
    // recomposition.
    LaunchedEffect(Unit) { revealAnim.animateTo(1f) }
    val reveal = revealAnim.value
    if (!chrome) {
        // Keyed on reveal and lift so each animation frame gets a block holding the current
        // values; otherwise the layer would keep the first frame's alpha.
        val pageLayer = remember<GraphicsLayerScope.() -> Unit>(reveal, lift) {
            {
                alpha = reveal
                // Slide up by 12dp while fading in.
                if (lift) translationY = (1f - reveal) * 12f * density
            }
        }
        Box(Modifier.fillMaxSize().graphicsLayer(pageLayer)) { content() }
        return
    }
    ShellPanel(
        header = {
            val revealLayer = remember<GraphicsLayerScope.() -> Unit>(reveal) { { alpha = reveal } }
            NavRow(Modifier.graphicsLayer(revealLayer))
        },
    ) { content() }
}

/**
 * A modal page. The [content] fades in and grows from 96% to its full size.
 */
@Composable
private fun BoxScope.ModalContent(title: String, onBack: () -> Unit, shell: ScreenShell, chrome: Boolean, content: @Composable () -> Unit) {
    val revealAnim = remember { Animatable(0f) }
    LaunchedEffect(Unit) { revealAnim.animateTo(1f) }
    val reveal = revealAnim.value
    if (!chrome) {
        val fadeLayer = remember<GraphicsLayerScope.() -> Unit>(reveal) { { alpha = reveal } }
        Box(Modifier.fillMaxSize().graphicsLayer(fadeLayer)) { content() }
        return
    }
    ShellPanel(
        header = { NavRow(Modifier) },
    ) {
        val scaleLayer = remember<GraphicsLayerScope.() -> Unit>(reveal) {
            {
                alpha = reveal
                // Shrink by at most 4%: reveal 0 gives 0.96, 0.5 gives 0.98, and 1 gives full
                // size.
                val grow = 1f - 0.04f * (1f - reveal)
                scaleX = grow
                scaleY = grow
            }
        }
        Box(Modifier.graphicsLayer(scaleLayer)) { content() }
    }
}
