/*
 * Draws the panorama overlay onto the Compose Canvas that the InlineCanvas named "menu_background"
 * hands over, sized to w and h read from class_310.method_1551(). renderInline returns whatever
 * inline.draw returns.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

import net.minecraft.class_310
import net.minecraft.class_332

/**
 * Renders the panorama-overlay background of the main menu via an inline
 * canvas (see [InlineCanvas]).
 */
object MenuBackgroundPass {
    private val drawScope = CanvasDrawScope()
    private val inline = InlineCanvas("menu_background")

    @JvmStatic
    fun renderInline(ctx: class_332): Boolean = inline.draw(ctx) { render(it as Canvas) }

    private fun render(canvas: Canvas) {
        val mc = class_310.method_1551()
        val w = mc.method_22683().method_4489()
        val h = mc.method_22683().method_4506()
        // A zero or negative dimension returns before drawing, so no empty Size ever reaches the
        // draw scope.
        if (w <= 0 || h <= 0) return

        // Density 1f keeps one drawing unit equal to one pixel of w and h.
        drawScope.draw(
            density = Density(1f),
            layoutDirection = LayoutDirection.Ltr,
            canvas = canvas,
            size = Size(w.toFloat(), h.toFloat()),
        ) {
            drawPanoramaOverlay()
        }
    }
}
