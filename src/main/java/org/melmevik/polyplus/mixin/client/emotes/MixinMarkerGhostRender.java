/*
 * Draws the marker ghost right after the level renderer's pass inside the game renderer's
 * renderLevel, the same point the game renderer mixin uses for lobby holograms; with require = 0 a
 * missing target only leaves the ghost undrawn rather than failing the mixin.
 */
package org.melmevik.polyplus.mixin.client.emotes;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import org.melmevik.polyplus.client.emotes.duo.MarkerGhost;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
public class MixinMarkerGhostRender {

    /**
     * Draws the marker ghost during world rendering; the injection is optional.
     */
    @Inject(
            method = "renderLevel",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/LevelRenderer;renderLevel", shift = At.Shift.AFTER),
            require = 0
    )
    private void polyplus$drawMarkerGhost(CallbackInfo ci) {
        MarkerGhost.draw(Minecraft.getInstance().gameRenderer);
    }
}
