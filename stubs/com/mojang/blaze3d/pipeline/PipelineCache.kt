// Stand-in for blaze3d's pipeline cache (host class, not rebuilt; no GPU): the compiled pipeline of each
// pipeline description. It answers the mod's NameplatePipelineCacheMapAccessor itself, as the game's
// class does once Mixin merges the accessor.
package com.mojang.blaze3d.pipeline

import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline
import com.mojang.renderpearl.api.pipeline.RenderPipeline
import org.melmevik.polyplus.mixin.client.nameplate.NameplatePipelineCacheMapAccessor

class PipelineCache : NameplatePipelineCacheMapAccessor {
    private val cache = HashMap<RenderPipeline, CompiledRenderPipeline>()

    fun insert(pipeline: RenderPipeline, compiled: CompiledRenderPipeline) {
        cache[pipeline] = compiled
    }

    fun get(pipeline: RenderPipeline): CompiledRenderPipeline? = cache[pipeline]

    override fun `polyplus$cache`(): MutableMap<RenderPipeline, CompiledRenderPipeline> = cache
}
