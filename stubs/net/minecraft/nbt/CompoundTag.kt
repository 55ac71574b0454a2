// Stand-in for Minecraft's NBT compound (host class, not rebuilt): named whole numbers.
package net.minecraft.nbt

class CompoundTag {
    private val ints = HashMap<String, Int>()

    fun putInt(key: String, value: Int) {
        ints[key] = value
    }

    fun getIntOr(key: String, fallback: Int): Int = ints[key] ?: fallback
}
