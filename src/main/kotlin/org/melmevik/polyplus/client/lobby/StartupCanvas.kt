package org.melmevik.polyplus.client.lobby

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.renderer.RenderPipelines
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * Draws into the GUI graphics handed in by Minecraft for the frame being drawn. It is used once
 * and not kept: every call maps to a call on it.
 */
class StartupCanvas internal constructor(
    private val mc: Minecraft,
    private val g: GuiGraphicsExtractor,
) {
    /** The coordinate space quads are drawn in. */
    val width: Float = g.guiWidth().toFloat()
    val height: Float = g.guiHeight().toFloat()

    /** Window pixels per canvas unit. */
    val pixelScale: Float = mc.window.width / Math.max(width, 1f)

    /**
     * The screen beneath the overlay, drawn into this frame's own batch, then a new stratum is
     * started above it. Nothing is drawn when there is no screen.
     */
    fun drawScreenBelow(partial: Float) {
        val screen = ClientPlatform.currentScreen() ?: return
        screen.extractRenderStateWithTooltipAndSubtitles(g, 0, 0, partial)
        // The overlay drawn after this layers above the screen, not interleaved with it.
        raise()
    }

    /**
     * Start a new depth stratum: everything after this is layered over everything before it,
     * exactly as a later vanilla element would be.
     */
    fun raise() = g.nextStratum()

    fun begin() {}
    fun end() {}

    /** Draw [art] scaled across the given rectangle, tinted by [argb]. */
    fun quad(art: StartupArt, x: Float, y: Float, w: Float, h: Float, argb: Int) {
        // Empty or negative rectangles are skipped, which also avoids a zero or negative scale
        // below.
        if (w <= 0f || h <= 0f) return
        val texW = art.width
        val texH = art.height
        g.pose().pushMatrix()
        g.pose().translate(x, y)
        // The blit runs at the texture's native size and the pose scales it. For example, 256-wide
        // art drawn 128 wide scales by 0.5.
        g.pose().scale(w / texW, h / texH)
        g.blit(
            RenderPipelines.GUI_TEXTURED, art.id,
            0, 0, 0f, 0f,
            texW, texH, texW, texH,
            texW, texH,
            argb,
        )
        g.pose().popMatrix()
    }
}
