package org.melmevik.polyplus.client.featured

import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.unmapped.C_29058632

/**
 * Draws over the game's own server rows where a featured server is shown: a tint behind the row, promoted or
 * sponsored, and over it the box that dismisses it; and the down caret of the legacy server form's folder pick
 * (through the legacy GUI fill).
 */
object FeaturedServerVanillaRenderer {
    /** The dismiss box's side, in GUI pixels. */
    const val DISMISS_SIZE = 9

    private const val PROMOTED_TINT = 0x3055AAFF
    private const val SPONSORED_TINT = 0x30FFAA00
    private const val DISMISS = 0xFF6E2E2E.toInt()
    private const val HOVERED = 0xFFE0E0E0.toInt()

    /** Before the row draws itself at [x], [y] ([listWidth] wide, [slotHeight] high): its tint, and its box placed at the top right. */
    @JvmStatic
    fun before(graphics: GuiGraphicsExtractor, row: FeaturedServerRowRegistry.Row, x: Int, y: Int, listWidth: Int, slotHeight: Int) {
        graphics.fill(x - 2, y - 2, x + listWidth - 2, y + slotHeight + 2, if (row.promoted()) PROMOTED_TINT else SPONSORED_TINT)
        row.dismissX = x + listWidth - DISMISS_SIZE - 6
        row.dismissY = y
    }

    /** After the row: its dismiss box, lit while the mouse is on it. */
    @JvmStatic
    fun after(graphics: GuiGraphicsExtractor, row: FeaturedServerRowRegistry.Row, mouseX: Int, mouseY: Int) {
        val colour = if (row.dismissHit(mouseX, mouseY)) HOVERED else DISMISS
        graphics.fill(row.dismissX, row.dismissY, row.dismissX + DISMISS_SIZE, row.dismissY + DISMISS_SIZE, colour)
    }

    /** A caret pointing down, 7 pixels wide and 4 high, its top left at [x], [y]. */
    @JvmStatic
    fun triangleDown(x: Int, y: Int, color: Int) {
        for (step in 0 until 4) C_29058632.m_57734177(x + step, y + step, x + 7 - step, y + step + 1, color)
    }
}
