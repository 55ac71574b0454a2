package org.melmevik.polyplus.mixin.client.lobby;

import net.minecraft.class_9779;

import org.melmevik.polyplus.client.lobby.LobbyScene;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Uses the lobby's frame partial tick in place of the timer's whenever the lobby supplies one.
 */
@Mixin(class_9779.class_9781.class)
public class MixinDeltaTrackerTimer {

    @Inject(method = "method_60637", at = @At("HEAD"), cancellable = true)
    private void polyplus$drivenPartial(boolean runsNormally, CallbackInfoReturnable<Float> cir) {
        Float partial = LobbyScene.framePartial();
        // Null means the lobby supplies no partial; the timer then computes its own. When the
        // lobby value is used, runsNormally is ignored.
        if (partial != null) cir.setReturnValue(partial);
    }
}
