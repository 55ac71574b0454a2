// Stand-in for Minecraft's level loading screen (host class, not rebuilt): the screen shown while a
// world's terrain loads, with the reason it was opened for and the load it follows.
package net.minecraft.client.gui.screens

import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.multiplayer.LevelLoadTracker
import net.minecraft.network.chat.Component

class LevelLoadingScreen(private val loadTracker: LevelLoadTracker, private val reason: Reason) :
    Screen(Component.translatable("connect.joining")) {
    /** The shown progress, eased towards the tracker's. */
    private var smoothedProgress = 0f
    private var lastNarration = -1L

    override fun extractRenderState(graphics: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, tickDelta: Float) {
        smoothedProgress += (loadTracker.progress - smoothedProgress) * 0.2f
        super.extractRenderState(graphics, mouseX, mouseY, tickDelta)
    }

    /** A plain dark fill behind the progress. */
    override fun extractBackground(graphics: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, tickDelta: Float) {
        graphics.fill(0, 0, width, height, BACKGROUND)
    }

    override fun shouldCloseOnEsc(): Boolean = false

    override fun onClose() {
        minecraft?.narrator?.saySystemNow(Component.translatable("narrator.loading.done"))
    }

    private companion object {
        const val BACKGROUND = 0xFF101010.toInt()
    }

    enum class Reason { OTHER }
}
