// Stand-in for Minecraft's scrolling list widget (host class, not rebuilt): its rows and the selected one, and the
// legacy (1.8.9) list's edges and draw under their hashed names.
package net.minecraft.client.gui.components

import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_29058632
import net.minecraft.unmapped.C_43718703
import net.minecraft.unmapped.C_96603444

abstract class AbstractSelectionList<E : AbstractSelectionList.Entry<E>> {
    abstract class Entry<E : Entry<E>>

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
        const val DIRT = 0xFF202020.toInt()
        const val SHADOW = 0x80000000.toInt()
    }
}
