// Stand-in for the game's built-in bind group layouts (host class, not rebuilt).
package net.minecraft.client.renderer

import com.mojang.renderpearl.api.pipeline.BindGroupLayout

object BindGroupLayouts {
    @JvmField val SAMPLER1 = BindGroupLayout("Sampler1")
}
