// Stand-in for Minecraft's item stack (host class, not rebuilt): an item and a count.
package net.minecraft.world.item

import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.network.chat.Component

class ItemStack(private val item: Item, val count: Int = 1) {
    fun getItem(): Item = item

    fun getHoverName(): Component = Component.translatable(item.getDescriptionId())

    /** No stack: none left, air (a block without an item form), or an item with no registry id. */
    fun isEmpty(): Boolean = count <= 0 || item === Items.AIR || BuiltInRegistries.ITEM.getKey(item) == null

    /** [getHoverName] as Kotlin's property syntax reads it. */
    val hoverName: Component @JvmName("hoverNameProperty") get() = getHoverName()

    /** Intermediary names of [getItem] and [getHoverName]. */
    fun method_7909(): Item = getItem()
    fun method_7964(): Component = getHoverName()
}
