// Stand-in for Minecraft's dropped item (host class, not rebuilt): an item stack lying in the world.
package net.minecraft.world.entity.item

import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.item.ItemStack

class ItemEntity(type: EntityType<*>, @get:JvmName("itemProperty") val item: ItemStack) : Entity(type) {
    fun getItem(): ItemStack = item

    /** Intermediary name of [getItem]. */
    fun method_6983(): ItemStack = getItem()
}
