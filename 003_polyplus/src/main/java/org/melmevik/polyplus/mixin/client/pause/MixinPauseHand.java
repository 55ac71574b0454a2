/*
 * At the head of class_759.method_22976, this mixin passes 0, -PauseStage.handSink() *
 * POLYPLUS_SINK and 0 to method_46416 on the class_4587 argument. The offset is applied before
 * anything else in that method uses the stack.
 */
package org.melmevik.polyplus.mixin.client.pause;

import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.class_4587;
import net.minecraft.class_759;

import org.melmevik.polyplus.client.gui.pausescreen.PauseStage;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_759.class)
public class MixinPauseHand {
    @Unique
    private static final float POLYPLUS_SINK = 0.7f;

    @Inject(method = "method_22976", at = @At("HEAD"))
    private void polyplus$sinkHand(CallbackInfo ci, @Local(argsOnly = true) class_4587 poseStack) {
        poseStack.method_46416(0f, -PauseStage.handSink() * POLYPLUS_SINK, 0f);
    }
}
