package org.melmevik.polyplus.client.lobby

import net.minecraft.class_10799
import net.minecraft.class_310
import net.minecraft.class_332
import org.melmevik.polyplus.client.utils.ClientPlatform
import kotlin.math.max

/**
 * Drawing surface for the startup scene, in GUI coordinates with the origin
 * at the top-left and y down.
 */
class StartupCanvas(private val mc: class_310, private val g: class_332) {
    val width = g.method_51421().toFloat()
    val height = g.method_51443().toFloat()

    /** Window pixels per GUI pixel. */
    val pixelScale = mc.method_22683().method_4489() / max(width, 1f)

    /**
     * Draws the current screen underneath, then raises later drawing above
     * it. Does nothing when there is no screen.
     */
    fun drawScreenBelow(partial: Float) {
        val backdrop = ClientPlatform.currentScreen() ?: return
        backdrop.method_47413(g, 0, 0, partial)
        // Raised only after the screen is drawn, so the scene stacks on top of it.
        raise()
    }

    /** Moves later drawing above what has been drawn so far. */
    fun raise() = g.method_71048()

    fun begin() {}

    /**
     * Draws [art] into [x], [y], [w]x[h] (top-left), modulated by the ARGB
     * [argb]. A degenerate rectangle draws nothing.
     */
    fun quad(art: StartupArt, x: Float, y: Float, w: Float, h: Float, argb: Int) {
        // Also keeps the scale below from collapsing to zero.
        if (w <= 0f || h <= 0f) return
        // Draw the whole texture at its own size and scale the matrix so it
        // fills the rectangle.
        val textureWidth = art.width
        val textureHeight = art.height
        g.method_51448().pushMatrix()
        g.method_51448().translate(x, y)
        // For example, 256-pixel-wide art drawn 128 wide scales x by 0.5.
        g.method_51448().scale(w / textureWidth, h / textureHeight)
        // UVs start at 0,0 and span the whole texture size, so the entire image is drawn.
        g.method_25293(class_10799.field_56883, art.id, 0, 0,
            0f, 0f, textureWidth, textureHeight, textureWidth, textureHeight, textureWidth, textureHeight, argb)
        g.method_51448().popMatrix()
    }

    fun end() {}
}
