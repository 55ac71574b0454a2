/*
 * Casting a PipelineCache to this interface exposes its private cache field, the map from each
 * RenderPipeline to its CompiledRenderPipeline.
 */
package org.melmevik.polyplus.mixin.client.nameplate;

import com.mojang.blaze3d.pipeline.PipelineCache;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.Map;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

// Exposes the pipeline-to-compiled-pipeline map of a PipelineCache.
@Mixin(PipelineCache.class)
public interface NameplatePipelineCacheMapAccessor {

    /**
     * Returns the field's map object itself, as Mixin accessors do, so callers see the cache's
     * current entries.
     */
    @Accessor("cache")
    Map<RenderPipeline, CompiledRenderPipeline> polyplus$cache();
}
