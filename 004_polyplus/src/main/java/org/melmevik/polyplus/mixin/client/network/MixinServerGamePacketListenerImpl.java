/*
 * Hooks the start of m_13942618 and passes P2PPeerAlerts a value from each of two shadowed fields,
 * together with the method's reason argument.
 */
package org.melmevik.polyplus.mixin.client.network;

import net.minecraft.unmapped.C_05587068;
import net.minecraft.unmapped.C_49202226;
import net.minecraft.unmapped.C_95231345;
import net.minecraft.unmapped.C_99660737;

import org.melmevik.polyplus.client.host.P2PPeerAlerts;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tells the host's peer alerts when a player disconnects, along with the reason.
 */
@Mixin(C_99660737.class)
public abstract class MixinServerGamePacketListenerImpl {

    @Shadow
    public C_49202226 f_49078788;

    @Shadow
    @Final
    public C_05587068 f_88877238;

    /**
     * HEAD runs before the target's own code, so both fields are read before the target acts on
     * the disconnect.
     */
    @Inject(method = "m_13942618", at = @At("HEAD"))
    private void polyplus$alertHostOnTimeout(C_95231345 reason, CallbackInfo ci) {
        P2PPeerAlerts.onPlayerDisconnected(f_88877238.m_13069039(), f_49078788.m_98997855(), reason);
    }
}
