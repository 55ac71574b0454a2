// Stand-in for Minecraft's light data of one section (host class, not rebuilt): a 0..15 value per
// block of a 16³ section, two to a byte (2048 bytes), or one value for all until the array is made.
package net.minecraft.world.level.chunk

class DataLayer private constructor(private var bytes: ByteArray?, private val defaultValue: Int) {
    constructor() : this(null, 0)

    constructor(data: ByteArray) : this(data.also { require(it.size == SIZE) { "DataLayer should be $SIZE bytes not: ${it.size}" } }, 0)

    constructor(defaultValue: Int) : this(null, defaultValue)

    /** The packed values, made (filled with the default value) on first use. */
    val data: ByteArray
        get() = bytes ?: ByteArray(SIZE) { (defaultValue or (defaultValue shl 4)).toByte() }.also { bytes = it }

    /** The value at [x], [y], [z] within the section (each 0..15). */
    fun get(x: Int, y: Int, z: Int): Int {
        val packed = bytes ?: return defaultValue
        val index = (y shl 8) or (z shl 4) or x
        return (packed[index shr 1].toInt() shr (4 * (index and 1))) and 0xF
    }

    fun copy(): DataLayer = bytes?.let { DataLayer(it.copyOf()) } ?: DataLayer(defaultValue)

    companion object {
        const val SIZE = 2048
    }
}
