// Stand-in for Minecraft's light engine (host class, not rebuilt): no light is computed here, so
// it never has work pending.
package net.minecraft.world.level.lighting

class LevelLightEngine {
    fun hasLightWork(): Boolean = false

    fun runLightUpdates(): Int = 0
}
