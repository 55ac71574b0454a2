// Stand-in for Minecraft's item type (host class, not rebuilt): named by its registry id.
package net.minecraft.world.item

import net.minecraft.core.registries.BuiltInRegistries

open class Item {
    fun getDescriptionId(): String =
        BuiltInRegistries.ITEM.getKey(this).let { "item.${it?.namespace}.${it?.path}" }
}
