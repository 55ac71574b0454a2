package org.melmevik.polyplus.mixin.client.ping;

import net.minecraft.unmapped.C_97866173;

import org.melmevik.polyplus.client.gui.WheelOverlay;
import org.melmevik.polyplus.client.ping.PingInput;
import org.melmevik.polyplus.client.ping.PingMarkers;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws the ping markers, the ping hint and the wheel overlay after the rest of the HUD.
 */
@Mixin(C_97866173.class)
public class MixinPingHud {

    @Inject(method = "m_94668477", at = @At("TAIL"))
    private void polyplus$drawPings(float tickDelta, CallbackInfo ci) {
        // Later draws land on top, so the wheel overlay covers the hint and the markers.
        PingMarkers.render(null, tickDelta);
        PingInput.renderHint(null);
        WheelOverlay.render(null);
    }
}
