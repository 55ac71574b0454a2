// Stand-in for Minecraft's biome (host class, not rebuilt): its base temperature, which decides
// where snow falls.
package net.minecraft.world.level.biome

import net.minecraft.core.BlockPos

class Biome(@get:JvmName("baseTemperatureProperty") val baseTemperature: Float = 0.8f) {
    fun getBaseTemperature(): Float = baseTemperature

    /** Snow falls where the temperature, cooling 0.05 per 40 blocks above sea level + 17, is under 0.15. */
    fun coldEnoughToSnow(pos: BlockPos, seaLevel: Int): Boolean {
        val above = pos.y - (seaLevel + 17)
        val temperature = if (above > 0) baseTemperature - above * 0.05f / 40f else baseTemperature
        return temperature < 0.15f
    }

    enum class Precipitation { NONE, RAIN, SNOW }
}
