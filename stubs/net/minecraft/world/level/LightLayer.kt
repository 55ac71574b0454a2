// Stand-in for Minecraft's light layers (host enum, not rebuilt): sky light and block light.
package net.minecraft.world.level

enum class LightLayer {
    SKY, BLOCK;

    companion object {
        /** Intermediary name of [BLOCK]. */
        val field_9282: LightLayer get() = BLOCK
    }
}
