// Stand-in for Minecraft's paletted container (host class, not rebuilt): the values of a
// section's cells; an unset cell holds none.
package net.minecraft.world.level.chunk

class PalettedContainer<T> : PalettedContainerRO<T> {
    private val values = HashMap<Int, T>()

    fun isEmpty(): Boolean = values.isEmpty()
}
