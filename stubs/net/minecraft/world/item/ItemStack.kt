// Stand-in for Minecraft's item stack (host class, not rebuilt): an item and a count.
package net.minecraft.world.item

import net.minecraft.network.chat.Component

class ItemStack(private val item: Item, val count: Int) {
    fun getItem(): Item = item

    fun getHoverName(): Component = Component.translatable(item.getDescriptionId())

    /** Intermediary names of [getItem] and [getHoverName]. */
    fun method_7909(): Item = getItem()
    fun method_7964(): Component = getHoverName()
}
