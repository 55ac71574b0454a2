// Stand-in for Minecraft's lightmap extraction step (host class, not rebuilt; no GPU here): fills the
// lightmap's state for a frame, full daylight and the given brightness.
package net.minecraft.client.renderer

import net.minecraft.client.renderer.state.LightmapRenderState

class LightmapRenderStateExtractor {
    fun extract(state: LightmapRenderState, partialTick: Float) {
        state.needsUpdate = true
        state.skyFactor = 1f
    }
}
