/*
 * Each GUI draw runs through InlinePolyCanvas, whose native canvas is cast to a Compose Canvas and
 * drawn by one reused CanvasDrawScope at framebuffer pixel size with density 1.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

import net.minecraft.class_310
import net.minecraft.class_332

import org.melmevik.compose.minecraft.canvas.InlinePolyCanvas
import org.melmevik.design.ui.a11y.Motion

/**
 * Draws the animated menu background directly onto the Minecraft GUI canvas.
 */
object MenuFxPass {
    private val drawScope = CanvasDrawScope()

    /** One background pass; returns what the inline canvas reports. */
    @JvmStatic
    fun renderInline(ctx: class_332): Boolean = InlinePolyCanvas.draw(ctx) { nativeCanvas ->
        render(nativeCanvas as Canvas)
    }

    /** Full-screen draw at the window's framebuffer size. */
    private fun render(canvas: Canvas) {
        val mc = class_310.method_1551()
        val width = mc.method_22683().method_4489()
        val height = mc.method_22683().method_4506()
        // Either dimension at zero or below skips drawing, while renderInline still returns
        // whatever the inline canvas reports.
        if (width <= 0 || height <= 0) return

        val size = Size(width.toFloat(), height.toFloat())
        // Reduced motion pins time at 0, freezing the animation on its first frame while the eased
        // mouse position still applies.
        val time = if (Motion.reduced) 0f else menuFxTime(System.nanoTime())
        val mouse = easedMenuMouse()
        drawScope.draw(Density(1f), LayoutDirection.Ltr, canvas, size) {
            drawMenuBackground(time, mouse)
        }
    }
}
