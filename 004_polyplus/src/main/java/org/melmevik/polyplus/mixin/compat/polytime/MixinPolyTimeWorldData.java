/*
 * Short-circuits m_04335648 to return the stored field f_73481781 while the lobby terrain is
 * active; otherwise the original method runs.
 */
package org.melmevik.polyplus.mixin.compat.polytime;

import net.minecraft.unmapped.C_64676926;

import org.melmevik.polyplus.client.lobby.LobbyScene;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * This mixin keeps remapping on, so its method and field names are remapped.
 */
@Mixin(C_64676926.class)
public class MixinPolyTimeWorldData {

    /**
     * Shadows the target's own private field.
     */
    @Shadow
    private long f_73481781;

    // While the lobby terrain is active, the stored time is returned unchanged.
    @Inject(method = "m_04335648", at = @At("HEAD"), cancellable = true)
    private void polyplus$lobbyClock(CallbackInfoReturnable<Long> cir) {
        if (LobbyScene.terrainActive()) cir.setReturnValue(this.f_73481781);
    }
}
