// Stand-in for Minecraft's paletted container (host class, not rebuilt): the values of a
// section's cells; an unset cell holds none.
package net.minecraft.world.level.chunk

class PalettedContainer<T> : PalettedContainerRO<T> {
    private val values = HashMap<Int, T>()

    fun isEmpty(): Boolean = values.isEmpty()

    /** The value of the cell at [x], [y], [z] (each 0..15), or null while unset. */
    fun get(x: Int, y: Int, z: Int): T? = values[index(x, y, z)]

    fun set(x: Int, y: Int, z: Int, value: T) {
        values[index(x, y, z)] = value
    }

    private fun index(x: Int, y: Int, z: Int): Int = (y shl 8) or (z shl 4) or x
}
