// Stand-in for Minecraft's fog renderer (host class, not rebuilt; no GPU): one uniform buffer of fog
// parameters per fog mode.
package net.minecraft.client.renderer.fog

import com.mojang.blaze3d.buffers.GpuBufferSlice
import com.mojang.renderpearl.api.buffers.GpuBuffer

class FogRenderer {
    enum class FogMode { NONE, WORLD }

    private val buffers = FogMode.values().associateWith { GpuBuffer(128, FOG_BYTES).slice() }

    fun getBuffer(mode: FogMode): GpuBufferSlice = buffers.getValue(mode)

    /** Ends the frame's fog buffers; no GPU here, so they stay as written. */
    fun endFrame() {}

    private companion object {
        const val FOG_BYTES = 48
    }
}
