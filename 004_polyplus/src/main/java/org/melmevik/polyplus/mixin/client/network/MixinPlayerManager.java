/*
 * At the tail of m_36881326 on C_29639016, hands its connection and player arguments to
 * HostSharedPack.offerTo.
 */
package org.melmevik.polyplus.mixin.client.network;

import net.minecraft.unmapped.C_05587068;
import net.minecraft.unmapped.C_29639016;
import net.minecraft.unmapped.C_49202226;

import org.melmevik.polyplus.client.resourcepack.HostSharedPack;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Offers the host's shared resource pack to a player once they have joined.
 */
@Mixin(C_29639016.class)
public abstract class MixinPlayerManager {

    /**
     * TAIL injects before the final return only, so a path that leaves through an earlier return
     * makes no offer.
     */
    @Inject(method = "m_36881326", at = @At("TAIL"))
    private void polyplus$offerSharedPack(C_05587068 connection, C_49202226 player, CallbackInfo ci) {
        HostSharedPack.offerTo(connection, player);
    }
}
