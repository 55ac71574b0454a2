/*
 * Draws ping elements once the HUD's own render-state extraction has finished, so they come after
 * the game's HUD elements. Ping markers come first, then the input hint, then the wheel overlay.
 */
package org.melmevik.polyplus.mixin.client.ping;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;

import org.melmevik.polyplus.client.gui.WheelOverlay;
import org.melmevik.polyplus.client.ping.PingInput;
import org.melmevik.polyplus.client.ping.PingMarkers;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Hud.class)
public class MixinPingHud {
    @Inject(
        method = "extractRenderState",
        at = @At("TAIL")
    )
    private void polyplus$drawPings(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker, CallbackInfo ci) {
        // Markers receive the partial tick so their positions can be placed between game ticks
        // instead of snapping once per tick.
        PingMarkers.render(graphics, deltaTracker.getGameTimeDeltaPartialTick(true));
        PingInput.renderHint(graphics);
        WheelOverlay.render(graphics);
    }
}
