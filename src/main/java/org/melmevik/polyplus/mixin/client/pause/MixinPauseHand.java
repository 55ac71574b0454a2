/*
 * Lowers the first-person hands and held items for the pause stage. Before they are submitted, the
 * pose stack is shifted down by PauseStage.handSink times POLYPLUS_SINK. For example, a sink of
 * 0.5 moves them down 0.35, and a sink of 0 leaves them in place.
 */
package org.melmevik.polyplus.mixin.client.pause;

import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.FirstPersonHandsAndItemsRenderer;

import org.melmevik.polyplus.client.gui.pausescreen.PauseStage;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FirstPersonHandsAndItemsRenderer.class)
public class MixinPauseHand {
    /**
     * Scale that turns PauseStage.handSink into a downward translation.
     */
    @Unique
    private static final float POLYPLUS_SINK = 0.7f;

    @Inject(
        method = "submitHandsWithItems",
        at = @At("HEAD")
    )
    private void polyplus$sinkHand(CallbackInfo ci, @Local(argsOnly = true) PoseStack poseStack) {
        poseStack.translate(0f, -PauseStage.handSink() * POLYPLUS_SINK, 0f);
    }
}
