/*
 * Draws the marker ghost with the frame's tick delta just before the second m_10221654 call inside
 * m_63866511, the same point the game renderer mixin uses for lobby holograms and depth capture;
 * with require = 0 a missing target only leaves the ghost undrawn rather than failing the mixin.
 */
package org.melmevik.polyplus.mixin.client.emotes;

import net.minecraft.unmapped.C_03140863;

import org.melmevik.polyplus.client.emotes.duo.MarkerGhost;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(C_03140863.class)
public class MixinMarkerGhostRender {

    /**
     * Draws the marker ghost during world rendering; the injection is optional.
     */
    @Inject(
            method = "m_63866511(IFJ)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_37925375;m_10221654(I)V", ordinal = 1),
            require = 0
    )
    private void polyplus$drawMarkerGhost(int anaglyphRenderPass, float tickDelta, long renderTimeLimit, CallbackInfo ci) {
        MarkerGhost.draw(tickDelta);
    }
}
