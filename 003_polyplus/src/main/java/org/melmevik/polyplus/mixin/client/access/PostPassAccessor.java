/*
 * Returns the String-keyed map of GpuBuffer held in field_60123 of class_283, whose instances come
 * from the list that PostChainAccessor returns.
 */
package org.melmevik.polyplus.mixin.client.access;

import com.mojang.blaze3d.buffers.GpuBuffer;

import java.util.Map;

import net.minecraft.class_283;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_283.class)
public interface PostPassAccessor {
    @Accessor("field_60123")
    Map<String, GpuBuffer> polyplus$customUniforms();
}
