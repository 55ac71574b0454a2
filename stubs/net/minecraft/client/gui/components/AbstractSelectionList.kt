// Stand-in for Minecraft's scrolling list widget (host class, not rebuilt): its rows and the selected one, laid out
// one under another from its top, scrolled by the mouse wheel, each drawing itself and taking the clicks on it; and the
// legacy (1.8.9) list's edges and draw under their hashed names.
package net.minecraft.client.gui.components

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.input.MouseButtonEvent
import net.minecraft.unmapped.C_29058632
import net.minecraft.unmapped.C_43718703
import net.minecraft.unmapped.C_96603444

abstract class AbstractSelectionList<E : AbstractSelectionList.Entry<E>> {
    /** A row: its place, which the list sets, what it draws there and what a click on it does. */
    abstract class Entry<E : Entry<E>> {
        private var x = 0
        private var y = 0
        private var width = 0
        private var height = 0

        fun getX(): Int = x
        fun getY(): Int = y
        fun getWidth(): Int = width
        fun getHeight(): Int = height

        fun setBounds(x: Int, y: Int, width: Int, height: Int) {
            this.x = x
            this.y = y
            this.width = width
            this.height = height
        }

        fun isMouseOver(mouseX: Double, mouseY: Double): Boolean = mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height

        open fun extractContent(graphics: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, hovered: Boolean, partialTick: Float) {}

        open fun mouseClicked(event: MouseButtonEvent, doubleClick: Boolean): Boolean = false
    }

    /** The list's width and height and its top, as the screen lays it out. */
    private var width = 0
    private var height = 0
    private var top = 0

    fun updateSizeAndPosition(width: Int, height: Int, y: Int) {
        this.width = width
        this.height = height
        top = y
    }

    /** How far the rows are scrolled up, in GUI pixels: from 0 to as far as the last row needs. */
    private var scrollAmount = 0.0

    fun scrollAmount(): Double = scrollAmount

    fun setScrollAmount(amount: Double) {
        scrollAmount = amount.coerceIn(0.0, maxOf(0, ROW_GAP + children.size * ITEM_HEIGHT - height).toDouble())
    }

    /** A wheel notch over the list scrolls it by half a row (GLFW's offsets: up is positive). */
    open fun mouseScrolled(mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean {
        if (mouseY < top || mouseY >= top + height) return false
        setScrollAmount(scrollAmount - scrollY * ITEM_HEIGHT / 2)
        return true
    }

    /** The rows that fit, one under another from the scrolled place, centred in the list, each drawing itself. */
    fun extractRenderState(graphics: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, partialTick: Float) {
        // Rows may have gone since the last scroll.
        setScrollAmount(scrollAmount)
        for ((index, entry) in children.withIndex()) {
            val y = top + ROW_GAP + index * ITEM_HEIGHT - scrollAmount.toInt()
            // A row above the list's top or below its bottom is not shown: it takes no clicks.
            entry.setBounds(width / 2 - ROW_WIDTH / 2, y, ROW_WIDTH, if (y < top || y + ITEM_HEIGHT > top + height) 0 else ITEM_HEIGHT - ROW_GAP)
            if (entry.getHeight() == 0) continue
            if (entry == selected) graphics.fill(entry.getX() - 2, y - 2, entry.getX() + ROW_WIDTH + 2, y + ITEM_HEIGHT - ROW_GAP + 2, SELECTED)
            entry.extractContent(graphics, mouseX, mouseY, entry.isMouseOver(mouseX.toDouble(), mouseY.toDouble()), partialTick)
        }
    }

    /** A click on a row selects it, then the row takes it. */
    open fun mouseClicked(event: MouseButtonEvent, doubleClick: Boolean): Boolean {
        val entry = children.firstOrNull { it.isMouseOver(event.x(), event.y()) } ?: return false
        setSelected(entry)
        return entry.mouseClicked(event, doubleClick)
    }

    /** The rows, top first. */
    private val children: MutableList<E> = ArrayList()
    private var selected: E? = null

    open fun children(): List<E> = children

    open fun getSelected(): E? = selected

    open fun setSelected(entry: E?) {
        selected = entry
    }

    protected fun clearEntries() = children.clear()

    /** Adds [entry] as the last row; its index. */
    protected fun addEntry(entry: E): Int {
        children += entry
        return children.size - 1
    }

    /** Legacy (hashed) names: the client, and the list's top, bottom, left and right edges. */
    @JvmField
    protected var f_42297045: Minecraft? = null
    @JvmField
    protected var f_44335015 = 0
    @JvmField
    protected var f_46226834 = 0
    @JvmField
    protected var f_75523779 = 0
    @JvmField
    protected var f_07002451 = 0

    /** Legacy (hashed) name of the list's draw: dirt behind the rows, the header and rows, dirt above and below, then the edge shadows. */
    fun m_60498464(mouseX: Int, mouseY: Int, partialTicks: Float) {
        val tesselator = C_96603444.m_23865043()
        tesselator.m_74061400().fill(f_75523779, f_44335015, f_07002451, f_46226834, DIRT)
        tesselator.m_70070273()
        val rowLeft = f_75523779 + 2
        val rowTop = f_44335015 + 4
        m_32293131(rowLeft, rowTop, tesselator)
        m_16182345(rowLeft, rowTop, mouseX, mouseY)
        m_75979419(0, f_44335015, 255, 255)
        m_75979419(f_46226834, f_42297045?.let { C_43718703(it).m_16103615() } ?: f_46226834, 255, 255)
        tesselator.m_74061400().fill(f_75523779, f_44335015, f_07002451, f_44335015 + 4, SHADOW)
        tesselator.m_70070273()
        tesselator.m_74061400().fill(f_75523779, f_46226834 - 4, f_07002451, f_46226834, SHADOW)
        tesselator.m_70070273()
    }

    /** Legacy (hashed) name of the list's header draw; the plain list has none. */
    protected open fun m_32293131(x: Int, y: Int, tesselator: C_96603444) {}

    /** Legacy (hashed) name of the rows' draw. */
    protected open fun m_16182345(x: Int, y: Int, mouseX: Int, mouseY: Int) {}

    /** Legacy (hashed) name of the dirt band drawn over the list's edges, from [top] to [bottom]. */
    protected fun m_75979419(top: Int, bottom: Int, topAlpha: Int, bottomAlpha: Int) {
        C_29058632.m_57734177(f_75523779, top, f_07002451, bottom, (topAlpha shl 24) or 0x404040)
    }

    private companion object {
        const val ITEM_HEIGHT = 36
        const val ROW_GAP = 4
        const val ROW_WIDTH = 305
        const val SELECTED = 0xFF808080.toInt()
        const val DIRT = 0xFF202020.toInt()
        const val SHADOW = 0x80000000.toInt()
    }
}
