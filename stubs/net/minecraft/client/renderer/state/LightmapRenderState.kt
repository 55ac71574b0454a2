// Stand-in for Minecraft's extracted lightmap state (host class, not rebuilt): whether the lightmap is
// redrawn this frame and how bright the sky is.
package net.minecraft.client.renderer.state

class LightmapRenderState {
    @JvmField var needsUpdate = false
    @JvmField var skyFactor = 0f
}
