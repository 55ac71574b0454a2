// Stand-in for Minecraft's linear layout (host class, not rebuilt): the widgets a screen stacks in
// one column, in the order they were added.
package net.minecraft.client.gui.layouts

import net.minecraft.client.gui.components.AbstractWidget

class LinearLayout {
    private val children = ArrayList<AbstractWidget>()

    fun <T : AbstractWidget> addChild(child: T): T = child.also { children += it }

    /** Intermediary name of [addChild]. */
    fun <T : AbstractWidget> method_52736(child: T): T = addChild(child)

    fun visitWidgets(visitor: (AbstractWidget) -> Unit) = children.forEach(visitor)

    companion object {
        @JvmStatic
        fun vertical(): LinearLayout = LinearLayout()
    }
}
