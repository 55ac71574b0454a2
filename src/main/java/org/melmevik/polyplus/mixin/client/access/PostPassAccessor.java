/*
 * Reads a PostPass's private map of custom uniform buffers.
 */
package org.melmevik.polyplus.mixin.client.access;

import com.mojang.renderpearl.api.buffers.GpuBuffer;

import java.util.Map;

import net.minecraft.client.renderer.PostPass;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes {@link PostPass}'s custom-uniform map.
 */
@Mixin(PostPass.class)
public interface PostPassAccessor {
    /**
     * Keys are uniform names, values the GPU buffers bound for them; the map returned is the
     * pass's own.
     */
    @Accessor("customUniforms")
    Map<String, GpuBuffer> polyplus$customUniforms();
}
