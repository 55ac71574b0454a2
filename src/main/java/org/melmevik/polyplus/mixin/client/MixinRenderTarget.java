package org.melmevik.polyplus.mixin.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Declares no members, so RenderTarget is left unchanged.
 */
@Mixin(RenderTarget.class)
public class MixinRenderTarget {
}
