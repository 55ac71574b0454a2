// Stand-in for DataFixerUpper's data format (Mojang library, not on Maven Central): how a codec
// turns a value into a format's data and back. The stand-in codecs work in NBT; a format says how
// its data stands as NBT tags.
package com.mojang.serialization

import net.minecraft.nbt.Tag

interface DynamicOps<T> {
    fun toTag(value: T): Tag

    fun fromTag(tag: Tag): T
}
