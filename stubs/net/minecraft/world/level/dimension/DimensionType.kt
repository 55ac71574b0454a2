// Stand-in for Minecraft's dimension type (host class, not rebuilt): whether the sky lights it.
package net.minecraft.world.level.dimension

class DimensionType(private val skyLight: Boolean) {
    fun hasSkyLight(): Boolean = skyLight
}
