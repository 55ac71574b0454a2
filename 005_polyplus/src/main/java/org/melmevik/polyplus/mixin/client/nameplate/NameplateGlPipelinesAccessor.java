/*
 * Accessor that exposes the targeted class's private map from each RenderPipeline to its compiled
 * class_10867, so nameplate code can look up the compiled form of a pipeline.
 */
package org.melmevik.polyplus.mixin.client.nameplate;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.Map;

import net.minecraft.class_10867;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Compiled GPU pipelines keyed by their RenderPipeline. */
@Mixin(targets = "net/minecraft/class_10865")
public interface NameplateGlPipelinesAccessor {
    @Accessor("field_57860")
    Map<RenderPipeline, class_10867> polyplus$pipelines();
}
