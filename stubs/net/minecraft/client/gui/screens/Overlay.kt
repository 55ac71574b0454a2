// Stand-in for Minecraft's overlay (host class, not rebuilt): a full-window layer drawn over the
// screen, such as the loading overlay, that holds the input while it shows. An interface here, so
// the loading overlay can extend the mixin merged into it.
package net.minecraft.client.gui.screens

import net.minecraft.client.gui.GuiGraphicsExtractor

interface Overlay {
    /** Whether screens below keep ticking while it shows. */
    fun isPauseScreen(): Boolean = false

    /** One client tick while it shows. */
    fun tick() {}

    /** This frame's draw state, collected by the game renderer in place of the screen's. */
    fun extractRenderState(graphics: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, partialTicks: Float)
}
