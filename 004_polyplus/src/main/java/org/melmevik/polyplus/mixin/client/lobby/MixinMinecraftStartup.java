/*
 * Hooks two points of Minecraft startup so StartupOverlay can draw on the splash and learn when
 * initialisation ends.
 */
package org.melmevik.polyplus.mixin.client.lobby;

import net.minecraft.client.Minecraft;
import net.minecraft.unmapped.C_82920792;

import org.melmevik.polyplus.client.lobby.StartupOverlay;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Draws the startup overlay on the splash screen and tells it when initialisation is done. */
@Mixin(Minecraft.class)
public class MixinMinecraftStartup {
    /**
     * Runs just before each m_66101954 call inside m_13054060; the texture manager argument goes
     * unused.
     */
    @Inject(method = "m_13054060", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Minecraft;m_66101954()V"))
    private void polyplus$brandSplash(C_82920792 textureManager, CallbackInfo ci) {
        StartupOverlay.legacySplash();
    }

    /**
     * legacyInitDone fires on every normal return of m_81815981.
     */
    @Inject(method = "m_81815981", at = @At("RETURN"))
    private void polyplus$initDone(CallbackInfo ci) {
        StartupOverlay.legacyInitDone();
    }
}
