/*
 * Lets a GUI frame draw a Compose overlay. renderInline hands InlinePolyCanvas.draw a callback
 * that points one shared CanvasDrawScope at the given Canvas, sized to the reported width and
 * height. It then calls drawPanoramaOverlay and restores the scope's earlier parameters.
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

// Draws the menu backdrop overlay inline into a GUI frame.
object MenuBackgroundPass {

    /** Draws the panorama overlay into [ctx]; returns whether it drew. */
    @JvmStatic
    fun renderInline(ctx: class_332): Boolean = InlinePolyCanvas.draw(ctx) { render(it as Canvas) }

    /**
     * This scope is shared across calls, so render must put its parameters back once it finishes
     * drawing.
     */
    private val drawScope = CanvasDrawScope()

    private fun render(canvas: Canvas) {
        val mc = class_310.method_1551()
        val screenWidth = mc.method_22683().method_4489()
        val screenHeight = mc.method_22683().method_4506()
        // A width or height of zero or less returns before the scope is changed, so nothing needs
        // restoring.
        if (screenWidth <= 0 || screenHeight <= 0) return
        // At density 1, one dp equals one pixel. A 1920 by 1080 size therefore gives the overlay a
        // 1920 by 1080 dp area.
        val density = Density(1f)
        val layoutDirection = LayoutDirection.Ltr
        val size = Size(screenWidth.toFloat(), screenHeight.toFloat())
        val drawParams = drawScope.drawParams
        val prevDensity = drawParams.density;
        val prevLayoutDirection = drawParams.layoutDirection
        val prevCanvas = drawParams.canvas;
        val prevSize = drawParams.size
        drawParams.density = density;
        drawParams.layoutDirection = layoutDirection
        drawParams.canvas = canvas;
        drawParams.size = size
        // The save and restore pair keeps any clip or transform the overlay sets from reaching the
        // caller's canvas.
        canvas.save()
        drawPanoramaOverlay(drawScope)
        canvas.restore()
        // Hands the scope back as it was found, so later users of drawScope see their own values.
        drawParams.density = prevDensity;
        drawParams.layoutDirection = prevLayoutDirection
        drawParams.canvas = prevCanvas;
        drawParams.size = prevSize
    }
}
