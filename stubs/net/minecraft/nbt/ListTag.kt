// Stand-in for Minecraft's NBT list (host class, not rebuilt): tags in order, under their legacy (hashed) names.
package net.minecraft.nbt

class ListTag : Tag(9) {
    private val items = ArrayList<Tag>()

    fun m_89439680(): Int = items.size

    /** The compound at [index]; an empty one when it is another type or out of range. */
    fun m_41419071(index: Int): CompoundTag = items.getOrNull(index) as? CompoundTag ?: CompoundTag()

    fun m_43125067(tag: Tag) {
        items += tag
    }
}
