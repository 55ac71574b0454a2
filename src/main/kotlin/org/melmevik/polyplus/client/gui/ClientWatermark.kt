package org.melmevik.polyplus.client.gui

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.screens.Screen

/**
 * The client watermark, drawn over every screen. A press on it picks it up; it follows the mouse
 * until the button is released and stays where it was dropped.
 */
object ClientWatermark {
    const val TEXT = "PolyPlus"
    private const val COLOR = 0xFFFFFFFF.toInt()
    private const val MARGIN = 4

    var x = MARGIN
        private set
    var y = MARGIN
        private set

    /** Where the mouse holds the watermark, from its corner; null while it is not dragged. */
    private var grip: Pair<Int, Int>? = null

    /** Draws the watermark over [screen], through the graphics the screen is being drawn with. */
    @JvmStatic
    fun render(graphics: GuiGraphicsExtractor, screen: Screen) {
        val mc = Minecraft.getInstance()
        follow(mc)
        graphics.text(mc.font, TEXT, x, y, COLOR)
    }

    /** Picks the watermark up when the press is on it; true when the press is taken. */
    @JvmStatic
    fun onPress(): Boolean {
        val mc = Minecraft.getInstance()
        val (mouseX, mouseY) = mouse(mc)
        val over = mouseX in x until x + mc.font.width(TEXT) && mouseY in y until y + mc.font.lineHeight
        if (over) grip = (mouseX - x) to (mouseY - y)
        return over
    }

    /** Drops the watermark where it is; true when it was being dragged. */
    @JvmStatic
    fun onRelease(): Boolean {
        if (grip == null) return false
        follow(Minecraft.getInstance())
        grip = null
        return true
    }

    /** While dragged, the watermark moves with the mouse, kept whole inside the window. */
    private fun follow(mc: Minecraft) {
        val (dx, dy) = grip ?: return
        val (mouseX, mouseY) = mouse(mc)
        x = (mouseX - dx).coerceIn(0, (mc.window.guiScaledWidth - mc.font.width(TEXT)).coerceAtLeast(0))
        y = (mouseY - dy).coerceIn(0, (mc.window.guiScaledHeight - mc.font.lineHeight).coerceAtLeast(0))
    }

    private fun mouse(mc: Minecraft): Pair<Int, Int> {
        val scale = mc.window.getGuiScale()
        return (mc.mouseHandler.xpos() / scale).toInt() to (mc.mouseHandler.ypos() / scale).toInt()
    }
}
