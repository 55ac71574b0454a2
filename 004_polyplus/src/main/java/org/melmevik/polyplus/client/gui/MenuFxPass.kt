/*
 * Draws the menu background inline into the current poly canvas, sized to the game window in
 * pixels. renderInline passes render to InlinePolyCanvas.draw and returns its result, and render
 * draws through one reused CanvasDrawScope.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

import kotlin.jvm.JvmStatic

import net.minecraft.client.Minecraft

import org.melmevik.compose.minecraft.canvas.InlinePolyCanvas
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion

object MenuFxPass {
    private val drawScope = CanvasDrawScope()

    @JvmStatic
    fun renderInline(): Boolean = InlinePolyCanvas.draw { render(it as Canvas) }

    private fun render(canvas: Canvas) {
        val mc = Minecraft.m_20213497()
        val w = mc.window.width
        val h = mc.window.height
        // A minimized or zero-sized window draws nothing.
        if (w <= 0 || h <= 0) return

        // With reduced motion the time stays at zero.
        val time = if (Motion.reduced) 0f else menuFxTime(System.nanoTime())
        val mouse = easedMenuMouse()

        // Density 1 makes one drawing unit one window pixel.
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
