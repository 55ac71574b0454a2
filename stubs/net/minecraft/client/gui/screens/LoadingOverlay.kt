// Stand-in for Minecraft's loading overlay (host class, not rebuilt): drawn over the window while a
// resource reload runs; once the reload is done it hands its result to onFinish, fades out and clears
// itself from the gui.
package net.minecraft.client.gui.screens

import java.util.Optional
import java.util.function.Consumer
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.server.packs.resources.ReloadInstance

class LoadingOverlay(
    private val minecraft: Minecraft,
    private val reload: ReloadInstance,
    private val onFinish: Consumer<Optional<Throwable>>,
    private val fadeIn: Boolean,
) : Overlay() {
    private var fadeOutStart = -1L

    fun extractRenderState(graphics: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, partialTicks: Float) {
        graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(), BACKGROUND)
        if (fadeOutStart == -1L && reload.isDone()) {
            try {
                reload.checkExceptions()
                onFinish.accept(Optional.empty())
            } catch (failure: Throwable) {
                onFinish.accept(Optional.of(failure))
            }
            fadeOutStart = System.currentTimeMillis()
            minecraft.screen?.init(graphics.guiWidth(), graphics.guiHeight())
        }
        if (fadeOutStart > -1L && System.currentTimeMillis() - fadeOutStart >= FADE_OUT_MILLIS) minecraft.gui.setOverlay(null)
    }

    private companion object {
        const val BACKGROUND = 0xFFEF323D.toInt()
        const val FADE_OUT_MILLIS = 1000L
    }
}
