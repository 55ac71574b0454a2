/*
 * After method_23516 of class_4668 finishes, this runs LobbyPipelines.hologramState(), but only
 * for instances that are class_1921.
 */
package org.melmevik.polyplus.mixin.client.lobby;

import net.minecraft.class_1921;
import net.minecraft.class_4668;

import org.melmevik.polyplus.client.lobby.LobbyPipelines;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_4668.class)
public class MixinRenderStateShard {

    @Inject(method = "method_23516", at = @At("TAIL"))
    private void polyplus$hologramState(CallbackInfo ci) {
        // The cast to Object lets instanceof compile, since the mixin class itself is unrelated to
        // class_1921.
        if ((Object) this instanceof class_1921) LobbyPipelines.hologramState();
    }
}
