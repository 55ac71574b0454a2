/*
 * Static accessors that let polyplus code read RenderSystem's private currentPipelineCache and
 * fallbackPipelineCache fields without reflection.
 */
package org.melmevik.polyplus.mixin.client.nameplate;

import com.mojang.blaze3d.pipeline.PipelineCache;
import com.mojang.blaze3d.systems.RenderSystem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

// Reads the two PipelineCache instances kept behind RenderSystem.
@Mixin(RenderSystem.class)
public interface NameplatePipelineCacheAccessor {

    @Accessor("currentPipelineCache")
    static PipelineCache polyplus$current() {
        // Mixin replaces this body with the field read when it applies the accessor, so the throw
        // only runs if the mixin was not applied.
        throw new AssertionError();
    }

    @Accessor("fallbackPipelineCache")
    static PipelineCache polyplus$fallback() {
        throw new AssertionError();
    }
}
