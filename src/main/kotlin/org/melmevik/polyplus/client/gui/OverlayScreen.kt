/*
 * a base compose screen that, outside a world, paints the menu panorama with a blur behind its
 * compose layer, and inside one keeps the normal background. the render hooks check for a world on
 * each frame. Content wraps the subclass content in a full-size box with tab focus and popup
 * sounds off, and hands it a dismiss callback that passes the close to the client's execute queue.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.screens.Screen
import org.melmevik.oneconfig.api.ui.v1.components.ProvidePopupSounds
import org.melmevik.oneconfig.api.ui.v1.platform.OneConfigComposeScreen

/**
 * a compose screen that, outside a world, draws the menu panorama behind itself.
 * subclasses provide [content], which gets a callback to dismiss the screen.
 */
abstract class OverlayScreen(previousScreen: Screen?) : OneConfigComposeScreen(
    parent = previousScreen,
    renderMode = OneConfigComposeScreen.RenderMode.Continuous,
) {
    override val dimBackground: Boolean
        get() = false

    @Composable
    protected abstract fun content(onDismiss: () -> Unit)

    /**
     * a loaded level means a world is open.
     */
    private fun inGame(): Boolean = Minecraft.getInstance().level != null

    // outside a world, draw the panorama and blur it behind the compose layer
    override fun extractRenderState(ctx: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, tickDelta: Float) {
        if (!inGame()) {
            // the panorama is skipped until it is ready, but the blur and the background pass
            // still run.
            if (MenuPanorama.panoramaReady()) Minecraft.getInstance().gameRenderer.panorama.extractRenderState(ctx, width, height, true)
            ctx.blurBeforeThisStratum()
            MenuBackgroundPass.renderInline(ctx)
        }
        super.extractRenderState(ctx, mouseX, mouseY, tickDelta)
    }

    override fun extractBackground(ctx: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, tickDelta: Float) {
        // outside a world nothing is drawn here, since extractRenderState has already painted the
        // panorama.
        if (inGame()) super.extractBackground(ctx, mouseX, mouseY, tickDelta)
    }

    private var firstFrameDrawn = false

    @Composable
    final override fun Content() {
        ProvidePopupSounds(enabled = false) {
            Box(
                modifier = Modifier.fillMaxSize().wrapTabFocus(),
                propagateMinConstraints = true,
            ) {
                // remembered per screen, so content gets the same callback across recompositions.
                val dismiss = remember(this@OverlayScreen) { this@OverlayScreen::dismissLater }
                content(dismiss)
            }
        }
    }

    /**
     * dismiss is handed to Minecraft.execute rather than called directly from the compose
     * callback.
     */
    internal fun dismissLater() = Minecraft.getInstance().execute { dismiss() }
}
