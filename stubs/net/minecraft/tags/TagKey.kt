// Stand-in for Minecraft's tag key (host class, not rebuilt): the name of a group of registry
// entries, such as the block tag minecraft:leaves.
package net.minecraft.tags

import net.minecraft.resources.Identifier

data class TagKey<T>(val location: Identifier) {
    fun location(): Identifier = location
}
