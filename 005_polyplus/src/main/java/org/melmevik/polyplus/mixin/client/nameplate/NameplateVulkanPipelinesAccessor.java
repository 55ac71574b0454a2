/*
 * Reads the pipelineCache map of VulkanDevice.
 */
package org.melmevik.polyplus.mixin.client.nameplate;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vulkan.VulkanDevice;
import com.mojang.blaze3d.vulkan.VulkanRenderPipeline;

import java.util.Map;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the Vulkan device's compiled-pipeline cache. */
@Mixin(VulkanDevice.class)
public interface NameplateVulkanPipelinesAccessor {
    /**
     * Returns the live map from pipeline descriptions to their compiled Vulkan pipelines.
     */
    @Accessor("pipelineCache")
    Map<RenderPipeline, VulkanRenderPipeline> polyplus$pipelines();
}
