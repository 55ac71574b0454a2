package org.melmevik.polyplus.mixin.compat.polytime;

import net.minecraft.class_638;

import org.melmevik.polyplus.client.lobby.LobbyScene;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// While the lobby terrain is active, the day-time getter returns the stored
// value directly, bypassing any other injection into it.
@Mixin(class_638.class_5271.class)
public class MixinPolyTimeLevelData {
    @Shadow
    private long field_24439;

    /**
     * Returning at HEAD skips the method body, so changes made inside it do not apply.
     */
    @Inject(method = "method_217", at = @At("HEAD"), cancellable = true)
    private void polyplus$lobbyClock(CallbackInfoReturnable<Long> cir) {
        // When the lobby terrain is not active, the getter runs unchanged.
        if (LobbyScene.terrainActive()) cir.setReturnValue(field_24439);
    }
}
