// Stand-in for Minecraft's paletted container (host class, not rebuilt): the values of a
// section's cells ([axis]³ of them: 16 for blocks, 4 for biomes); an unset cell holds none.
package net.minecraft.world.level.chunk

class PalettedContainer<T>(val axis: Int = 16) : PalettedContainerRO<T> {
    private val values = HashMap<Int, T>()

    fun isEmpty(): Boolean = values.isEmpty()

    /** The value of the cell at [x], [y], [z] (each 0 until [axis]), or null while unset. */
    fun get(x: Int, y: Int, z: Int): T? = values[index(x, y, z)]

    fun set(x: Int, y: Int, z: Int, value: T) {
        values[index(x, y, z)] = value
    }

    /** The value of the cell at [index] (y, then z, then x), or null while unset. */
    internal fun get(index: Int): T? = values[index]

    internal fun set(index: Int, value: T) {
        values[index] = value
    }

    fun copy(): PalettedContainer<T> = PalettedContainer<T>(axis).also { it.values.putAll(values) }

    private fun index(x: Int, y: Int, z: Int): Int = (y * axis + z) * axis + x
}
