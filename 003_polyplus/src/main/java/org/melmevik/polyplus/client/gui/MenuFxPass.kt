/*
 * Draws the animated menu background onto the Compose Canvas given by the InlineCanvas named
 * "menu_fx". It passes drawMenuBackground a time from menuFxTime and the eased mouse position.
 * Each call reads System.nanoTime(), so successive calls advance the animation unless
 * Motion.reduced pins it at 0f.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

import net.minecraft.class_310
import net.minecraft.class_332

import org.melmevik.oneconfig.api.ui.v1.a11y.Motion

/**
 * Renders the main-menu background effect into its own inline canvas
 * (see [InlineCanvas]).
 */
object MenuFxPass {
    private val drawScope = CanvasDrawScope()
    private val inline = InlineCanvas("menu_fx")

    @JvmStatic
    fun renderInline(ctx: class_332): Boolean = inline.draw(ctx) { render(it as Canvas) }

    private fun render(canvas: Canvas) {
        val mc = class_310.method_1551()
        val w = mc.method_22683().method_4489()
        val h = mc.method_22683().method_4506()
        // A non-positive w or h returns before the time or the mouse position is read.
        if (w <= 0 || h <= 0) return

        // Reduced motion freezes the animation at time zero.
        val time = if (Motion.reduced) 0f else menuFxTime(System.nanoTime())
        val mouse = easedMenuMouse()
        // The single drawScope is reused on every call, and density 1f maps drawing units
        // one-to-one onto the w by h pixels.
        drawScope.draw(
            density = Density(1f),
            layoutDirection = LayoutDirection.Ltr,
            canvas = canvas,
            size = Size(w.toFloat(), h.toFloat()),
        ) {
            drawMenuBackground(time, mouse)
        }
    }
}
