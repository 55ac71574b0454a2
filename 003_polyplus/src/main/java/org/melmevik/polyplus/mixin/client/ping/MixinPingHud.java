/*
 * Hooks the end of a Gui render method so the ping markers and then the wheel overlay draw onto
 * the same graphics after the rest of the HUD has drawn.
 */
package org.melmevik.polyplus.mixin.client.ping;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.melmevik.polyplus.client.gui.WheelOverlay;
import org.melmevik.polyplus.client.ping.PingMarkers;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Gui.class)
public class MixinPingHud {
    // draws the ping markers and then the wheel at the end of the hud render
    @Inject(method = "method_1753", at = @At("TAIL"))
    private void polyplus$drawPings(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker, CallbackInfo ci) {
        // The value from method_60637(true) is handed on as is, so the markers are drawn before
        // the wheel and the wheel lands over them.
        PingMarkers.render(graphics, deltaTracker.method_60637(true));
        WheelOverlay.render(graphics);
    }
}
