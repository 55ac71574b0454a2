/*
 * After class_329 finishes method_1753, draws the mod's HUD layers in a fixed order: ping markers,
 * ping input hint, duo emote HUD, then wheel overlay. Each later layer is painted over the earlier
 * ones.
 */
package org.melmevik.polyplus.mixin.client.ping;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.melmevik.polyplus.client.emotes.duo.DuoEmoteHud;
import org.melmevik.polyplus.client.gui.WheelOverlay;
import org.melmevik.polyplus.client.ping.PingInput;
import org.melmevik.polyplus.client.ping.PingMarkers;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Gui.class)
public class MixinPingHud {
    @Inject(method = "method_1753", at = @At("TAIL"))
    private void polyplus$drawPings(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker, CallbackInfo ci) {
        // method_60637(true) gives a single partial-tick value, which both animated layers share
        // so they use the same frame time.
        float partialTick = deltaTracker.method_60637(true);
        PingMarkers.render(graphics, partialTick);
        PingInput.renderHint(graphics);
        DuoEmoteHud.render(graphics, partialTick);
        WheelOverlay.render(graphics);
    }
}
