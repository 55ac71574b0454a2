// Stand-in for Minecraft's render setup (host class, not rebuilt; no GPU): the pipeline a render type draws
// with, its textures by sampler and whether it uses the lightmap.
package net.minecraft.client.renderer.rendertype

import com.mojang.renderpearl.api.pipeline.RenderPipeline
import net.minecraft.resources.Identifier

class RenderSetup(val pipeline: RenderPipeline, val textures: Map<String, Identifier>, val lightmap: Boolean) {
    class Builder(private val pipeline: RenderPipeline) {
        private val textures = LinkedHashMap<String, Identifier>()
        private var lightmap = false

        fun withTexture(sampler: String, texture: Identifier) = apply { textures[sampler] = texture }

        fun useLightmap() = apply { lightmap = true }

        fun createRenderSetup(): RenderSetup = RenderSetup(pipeline, LinkedHashMap(textures), lightmap)
    }

    companion object {
        @JvmStatic
        fun builder(pipeline: RenderPipeline): Builder = Builder(pipeline)
    }
}
