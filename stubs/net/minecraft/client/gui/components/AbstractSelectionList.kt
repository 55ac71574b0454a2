// Stand-in for Minecraft's scrolling list widget (host class, not rebuilt): its rows.
package net.minecraft.client.gui.components

abstract class AbstractSelectionList<E : AbstractSelectionList.Entry<E>> {
    abstract class Entry<E : Entry<E>>

    abstract fun children(): List<E>
}
