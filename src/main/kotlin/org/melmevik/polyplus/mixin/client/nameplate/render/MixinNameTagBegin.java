package org.melmevik.polyplus.mixin.client.nameplate.render;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.network.chat.Component;

import org.melmevik.polyplus.client.nameplate.render.NameTags;
import org.spongepowered.asm.mixin.Mixin;

/**
 * Plans a bound player's nameplate for the name tag being drawn, so the tag's text draws (MixinNameTagCapture)
 * are restyled onto it, and lets it go once the tag is drawn.
 */
@Mixin(EntityRenderer.class)
public class MixinNameTagBegin {
    @WrapMethod(method = "method_3926")
    private void polyplus$planNameTag(final EntityRenderState state, final Component text, final PoseStack poseStack,
                                      final MultiBufferSource buffers, final int light, final Operation<Void> original) {
        final boolean started = NameTags.beginStateName(state);
        try {
            original.call(state, text, poseStack, buffers, light);
        } finally {
            NameTags.endName(started);
        }
    }
}
