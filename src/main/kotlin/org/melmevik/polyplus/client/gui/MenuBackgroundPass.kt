/*
 * Renders the lobby panorama overlay through InlinePolyCanvas: renderInline passes the canvas to
 * render, which sizes a shared CanvasDrawScope from method_22683 values, sets
 * MenuPanorama.drawnThisPass and runs drawPanoramaOverlay.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import net.minecraft.class_310
import net.minecraft.class_332
import org.melmevik.oneconfig.api.ui.v1.platform.InlinePolyCanvas

/**
 * Draws [drawPanoramaOverlay] for the lobby background inline into the
 * current GUI render pass.
 */
object MenuBackgroundPass {

    /**
     * Returns InlinePolyCanvas.draw's result; the lambda expects a Compose Canvas.
     */
    @JvmStatic
    fun renderInline(ctx: class_332): Boolean =
        InlinePolyCanvas.draw(ctx) { render(it as Canvas) }

    /**
     * Reused on every call; each draw call binds it to that call's canvas and size.
     */
    private val drawScope = CanvasDrawScope()

    private fun render(canvas: Canvas) {
        val mc = class_310.method_1551()
        val w = mc.method_22683().method_4489()
        val h = mc.method_22683().method_4506()
        // A zero or negative size returns before the flag is set.
        if (w <= 0 || h <= 0) return
        MenuPanorama.drawnThisPass = true

        // Density 1 makes one dp one pixel, so a 1920x1080 size gives the overlay 1920 by 1080
        // units.
        drawScope.draw(
            density = Density(1f),
            layoutDirection = LayoutDirection.Ltr,
            canvas = canvas,
            size = Size(w.toFloat(), h.toFloat()),
        ) {
            drawPanoramaOverlay(this)
        }
    }
}
