package org.melmevik.polyplus.client.ping

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.world.item.ItemStack

/**
 * Wraps the per-frame [GuiGraphicsExtractor]. Every drawing call is a no-op
 * when the graphics context is null.
 */
class PingCanvas(private val graphics: GuiGraphicsExtractor?) {

    /** Height of one text line in GUI space. */
    val lineHeight: Int = 9

    /**
     * .let { } turns the nullable Unit? result into Unit, so these helpers return Unit whether or
     * not graphics is null.
     */
    fun fill(x0: Int, y0: Int, x1: Int, y1: Int, color: Int) = graphics?.fill(x0, y0, x1, y1, color).let { }

    fun gradient(x0: Int, y0: Int, x1: Int, y1: Int, top: Int, bottom: Int) =
        graphics?.fillGradient(x0, y0, x1, y1, top, bottom).let { }

    fun text(value: String, x: Int, y: Int, color: Int) =
        graphics?.text(Minecraft.getInstance().font, value, x, y, color).let { }

    /**
     * Works even when graphics is null.
     */
    fun width(value: String): Int = Minecraft.getInstance().font.width(value)

    fun item(stack: ItemStack, x: Int, y: Int) {
        graphics?.item(stack, x, y)
    }

    /** Pushes the pose, then translates and scales subsequent draws until [pop]. */
    fun push(x: Float, y: Float, scale: Float) {
        val pose = graphics?.pose() ?: return
        pose.pushMatrix()
        // Translating before scaling keeps x and y in unscaled GUI units, with the scale applied
        // around that point.
        pose.translate(x, y)
        pose.scale(scale, scale)
    }

    /** Moves subsequent draws to the next stratum. */
    fun raise() = graphics?.nextStratum().let { }

    fun pop() = graphics?.pose()?.popMatrix().let { }
}
