// Stand-in for Minecraft's extracted lightmap state (host class, not rebuilt): whether the lightmap is
// redrawn this frame, how bright the sky is and how brightly the dark is lit.
package net.minecraft.client.renderer.state

class LightmapRenderState {
    @JvmField var needsUpdate = false
    @JvmField var skyFactor = 0f

    /** 0 for the game's own light, 1 for full brightness (FullBright's). */
    @JvmField var brightness = 0f
}
