// Stand-in for Minecraft's lightmap extraction step (host class, not rebuilt; no GPU here): fills the
// lightmap's state for a frame, full daylight and the given brightness; with FullBright installed, full
// brightness while its check says so.
package net.minecraft.client.renderer

import net.fabricmc.loader.api.FabricLoader
import net.minecraft.client.renderer.state.LightmapRenderState
import org.melmevik.fullbright.legacy.LegacyLight

class LightmapRenderStateExtractor {
    fun extract(state: LightmapRenderState, partialTick: Float) {
        state.needsUpdate = true
        state.skyFactor = 1f
        state.brightness = if (FabricLoader.getInstance().isModLoaded("fullbright") && LegacyLight.shouldBrightenOnClient()) 1f else 0f
    }
}
