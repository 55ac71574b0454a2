/*
 * Reads three private static pipeline snippets from RenderPipelines, the shared settings that the
 * vanilla entity, terrain and multidraw terrain pipelines are built from. Each static stub gets
 * its body from Mixin, which reads the field instead.
 */
package org.melmevik.polyplus.mixin.client.access;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.client.renderer.RenderPipelines;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes {@link net.minecraft.client.renderer.RenderPipelines}'s private
 * {@link com.mojang.renderpearl.api.pipeline.RenderPipeline.Snippet} fields for
 * entity, terrain and multidraw terrain pipelines.
 */
@Mixin(RenderPipelines.class)
public interface RenderPipelinesAccessor {
    /**
     * Snippet shared by entity pipelines.
     */
    @Accessor("ENTITY_SNIPPET")
    static RenderPipeline.Snippet polyplus$entitySnippet() {
        // Runs only if the mixin is not applied.
        throw new AssertionError();
    }

    /**
     * Snippet shared by terrain pipelines.
     */
    @Accessor("TERRAIN_SNIPPET")
    static RenderPipeline.Snippet polyplus$terrainSnippet() {
        throw new AssertionError();
    }

    /**
     * Snippet for the multidraw terrain variant, kept apart from the plain terrain snippet.
     */
    @Accessor("MULTIDRAW_TERRAIN_SNIPPET")
    static RenderPipeline.Snippet polyplus$multidrawTerrainSnippet() {
        throw new AssertionError();
    }
}
