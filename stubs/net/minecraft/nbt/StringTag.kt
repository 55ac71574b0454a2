// Stand-in for Minecraft's NBT string tag (host class, not rebuilt): a string as a list element.
package net.minecraft.nbt

class StringTag private constructor(val value: String) : Tag(8) {
    override fun equals(other: Any?): Boolean = other is StringTag && other.value == value
    override fun hashCode(): Int = value.hashCode()

    companion object {
        @JvmStatic
        fun valueOf(value: String): StringTag = StringTag(value)
    }
}
