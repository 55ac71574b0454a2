// Stand-in for Minecraft's NBT list (host class, not rebuilt): tags in order, under Mojang's and their legacy (hashed) names.
package net.minecraft.nbt

import java.util.Optional
import java.util.stream.Stream

class ListTag private constructor(private val items: ArrayList<Tag>) : Tag(9), MutableList<Tag> by items {
    constructor() : this(ArrayList())

    fun m_89439680(): Int = items.size

    /** The compound at [index]; an empty one when it is another type or out of range. */
    fun m_41419071(index: Int): CompoundTag = items.getOrNull(index) as? CompoundTag ?: CompoundTag()

    fun m_43125067(tag: Tag) {
        items += tag
    }

    fun compoundStream(): Stream<CompoundTag> = items.stream().filter { it is CompoundTag }.map { it as CompoundTag }

    /** The string at [index]; [fallback] when it is another type or out of range. */
    fun getStringOr(index: Int, fallback: String): String = items.getOrNull(index)?.asString()?.orElse(null) ?: fallback

    fun getCompound(index: Int): Optional<CompoundTag> = Optional.ofNullable(items.getOrNull(index) as? CompoundTag)
}
