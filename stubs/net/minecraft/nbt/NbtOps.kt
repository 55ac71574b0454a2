// Stand-in for Minecraft's NBT data format for codecs (host class, not rebuilt): the data is the tag itself.
package net.minecraft.nbt

import com.mojang.serialization.DynamicOps

class NbtOps private constructor() : DynamicOps<Tag> {
    override fun toTag(value: Tag): Tag = value

    override fun fromTag(tag: Tag): Tag = tag

    companion object {
        @JvmField val INSTANCE = NbtOps()
    }
}
