/*
 * Renders the menu background by handing a canvas callback to InlinePolyCanvas, which draws with
 * the current animation time and eased mouse position.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import kotlin.jvm.JvmStatic
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.oneconfig.api.ui.v1.platform.InlinePolyCanvas

/**
 * Draws the animated main menu background inline through [InlinePolyCanvas], sized to the
 * game window in raw pixels.
 */
public object MenuFxPass {
    /**
     * One draw scope is reused by every render call instead of being created each frame.
     */
    private val drawScope = CanvasDrawScope()

    @JvmStatic
    public fun renderInline(ctx: GuiGraphicsExtractor): Boolean = InlinePolyCanvas.draw(ctx, ::render)

    private fun render(canvas: Canvas) {
        val mc = Minecraft.getInstance()
        val w = mc.window.width
        val h = mc.window.height
        // A window with zero or negative size draws nothing.
        if (w <= 0 || h <= 0) return
        // Reduced motion pins time at 0, which freezes the animation.
        val time = if (Motion.reduced) 0f else menuFxTime(System.nanoTime())
        val mouse = easedMenuMouse()
        // Density 1 makes one draw unit equal one window pixel.
        drawScope.draw(Density(1f), LayoutDirection.Ltr, canvas, Size(w.toFloat(), h.toFloat())) {
            drawMenuBackground(time, mouse)
        }
    }
}
