// Stand-in for Minecraft's NBT value output (host class, not rebuilt): the values a save writes,
// gathered in a compound.
package net.minecraft.world.level.storage

import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.util.ProblemReporter

class TagValueOutput private constructor(private val tag: CompoundTag) {
    fun putString(key: String, value: String) = tag.putString(key, value)
    fun putDouble(key: String, value: Double) = tag.putDouble(key, value)
    fun putFloat(key: String, value: Float) = tag.putFloat(key, value)
    fun putBoolean(key: String, value: Boolean) = tag.putByte(key, if (value) 1 else 0)

    fun buildResult(): CompoundTag = tag

    companion object {
        @JvmStatic
        fun createWithContext(reporter: ProblemReporter, registries: HolderLookup.Provider): TagValueOutput = TagValueOutput(CompoundTag())
    }
}
