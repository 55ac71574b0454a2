/*
 * Before m_81022230 renders an entity, a LobbyAvatar gets a uniform scale taken from its getScale
 * value.
 */
package org.melmevik.polyplus.mixin.client.lobby;

import net.minecraft.unmapped.C_23527099;
import net.minecraft.unmapped.C_34859172;
import net.minecraft.unmapped.C_37925375;

import org.melmevik.polyplus.client.lobby.LobbyAvatar;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Scales the lobby avatar by its current scale before it is rendered. */
@Mixin(C_34859172.class)
public class MixinPlayerRenderer {
    @Inject(method = "m_81022230", at = @At("HEAD"))
    private void polyplus$fadeLobbyAvatar(C_23527099 entity, float tickDelta, CallbackInfo ci) {
        // The cast through Object lets the check compile against the target type; other entities
        // return here unscaled.
        if (!((Object) entity instanceof LobbyAvatar)) return;

        float scale = ((LobbyAvatar) (Object) entity).getScale();
        // The same value goes to all three axes, so a scale of 0.5 passes 0.5, 0.5, 0.5.
        C_37925375.m_77345436(scale, scale, scale);
    }
}
