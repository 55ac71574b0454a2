// Stand-in for the maker's inline canvas pass (org.melmevik.compose, not served): draws Compose
// graphics into the GUI frame being built. The stand-in host has no GL frame to draw into, so the
// drawing goes onto an offscreen Skia surface the size of the window, whose image the frame keeps
// on its current layer (the launcher's window paints it with the frame's other drawing, OverlayFrame).
package org.melmevik.compose.minecraft.canvas

import androidx.compose.ui.graphics.toComposeImageBitmap
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import org.jetbrains.skia.Surface
import org.melmevik.compose.backend.PolyCanvas

object InlinePolyCanvas {
    /** Runs [draw] on a canvas over the frame of [ctx]; false when the window has no size. */
    fun draw(ctx: GuiGraphicsExtractor, draw: (PolyCanvas) -> Unit): Boolean {
        val window = Minecraft.getInstance().window
        if (window.width <= 0 || window.height <= 0) return false
        Surface.makeRasterN32Premul(window.width, window.height).use {
            draw(PolyCanvas(it.canvas))
            it.makeImageSnapshot().use { image -> ctx.images += GuiGraphicsExtractor.Image(ctx.stratum, image.toComposeImageBitmap()) }
        }
        return true
    }
}
