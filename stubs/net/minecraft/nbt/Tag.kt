// Stand-in for Minecraft's NBT tag (host class, not rebuilt): a value with its NBT type id.
package net.minecraft.nbt

import java.util.Optional

abstract class Tag(val id: Int) {
    fun asCompound(): Optional<CompoundTag> = Optional.ofNullable(this as? CompoundTag)

    fun asString(): Optional<String> = Optional.ofNullable((this as? StringTag)?.value)
}
