// Stand-in for Minecraft's title panorama (host class, not rebuilt; no cube map or GL here): the
// panorama's pass over the frame, a plain sky-to-ground gradient in place of the spinning cube map.
package net.minecraft.client.renderer

import net.minecraft.client.gui.GuiGraphicsExtractor

class PanoramaRenderer {
    /** Draws the panorama over [width] x [height] of the frame; [spin] turns the cube map on the real host. */
    fun extractRenderState(graphics: GuiGraphicsExtractor, width: Int, height: Int, spin: Boolean) {
        graphics.fillGradient(0, 0, width, height, 0xFF6C93C9.toInt(), 0xFF2E4A3A.toInt())
    }
}
