// Stand-in for Minecraft's NBT value input (host class, not rebuilt): the values a load reads
// from a compound.
package net.minecraft.world.level.storage

import java.util.Optional
import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.util.ProblemReporter

class TagValueInput private constructor(private val tag: CompoundTag) {
    fun getString(key: String): Optional<String> = tag.getString(key)
    fun getDoubleOr(key: String, fallback: Double): Double = tag.getDoubleOr(key, fallback)
    fun getFloatOr(key: String, fallback: Float): Float = tag.getFloatOr(key, fallback)
    fun getBooleanOr(key: String, fallback: Boolean): Boolean = tag.getIntOr(key, if (fallback) 1 else 0) != 0

    companion object {
        @JvmStatic
        fun create(reporter: ProblemReporter, registries: HolderLookup.Provider, tag: CompoundTag): TagValueInput = TagValueInput(tag)
    }
}
