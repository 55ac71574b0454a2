package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.internal.StabilityInferred
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import org.melmevik.compose.minecraft.canvas.InlinePolyCanvas
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion

/**
 * The menu backdrop renderer, drawing into a screen's GUI rendering through
 * [InlinePolyCanvas].
 */
@StabilityInferred(parameters = 1)
object MenuFxPass {

    /**
     * One draw scope reused for every frame instead of allocating one per draw.
     */
    private val drawScope = CanvasDrawScope()

    /** Draws the backdrop inline into [ctx], returning what [InlinePolyCanvas.draw] reports. */
    @JvmStatic
    fun renderInline(ctx: GuiGraphicsExtractor): Boolean = InlinePolyCanvas.draw(ctx) { render(it) }

    /** Draws the menu background at the window's pixel size. */
    private fun render(canvas: Canvas) {
        val mc = Minecraft.getInstance()
        val w = mc.window.width
        val h = mc.window.height
        // A window of zero size has nothing to draw into.
        if (w <= 0 || h <= 0) return
        // Reduced motion freezes the animation.
        val time = if (Motion.reduced) 0f else menuFxTime(System.nanoTime())
        val mouse = easedMenuMouse()
        // Density 1 makes the draw scope work in raw window pixels rather than GUI-scaled units.
        drawScope.draw(Density(1f), LayoutDirection.Ltr, canvas, Size(w.toFloat(), h.toFloat())) {
            drawMenuBackground(time, mouse)
        }
    }
}
