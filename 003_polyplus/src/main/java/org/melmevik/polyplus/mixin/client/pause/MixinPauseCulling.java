/*
 * Runs method_52817 before the rest of method_52834 whenever PauseStage.consumeRegraph() returns
 * true. Otherwise method_52834 proceeds untouched. The check runs on every call, so consumeRegraph
 * alone decides how often the rebuild happens.
 */
package org.melmevik.polyplus.mixin.client.pause;

import net.minecraft.class_8679;

import org.melmevik.polyplus.client.gui.pausescreen.PauseStage;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_8679.class)
public abstract class MixinPauseCulling {
    @Shadow
    public abstract void method_52817();

    @Inject(method = "method_52834", at = @At("HEAD"))
    private void polyplus$regraphStagedCamera(CallbackInfo ci) {
        if (PauseStage.consumeRegraph()) {
            method_52817();
        }
    }
}
