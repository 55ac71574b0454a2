// Stand-in for Minecraft's fog data (host class, not rebuilt): where environmental and render-distance
// fog start and end, in blocks.
package net.minecraft.client.renderer.fog

class FogData {
    @JvmField var environmentalStart = 0f
    @JvmField var environmentalEnd = 0f
    @JvmField var renderDistanceStart = 0f
    @JvmField var renderDistanceEnd = 0f
}
