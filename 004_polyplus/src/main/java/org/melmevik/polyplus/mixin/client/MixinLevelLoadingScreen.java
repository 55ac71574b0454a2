/*
 * Claims a TerrainCard once, right after each loading screen is constructed. On every render call
 * it asks TerrainCard.draw to paint that claim, and it cancels vanilla's render body only when
 * draw returns true.
 */
package org.melmevik.polyplus.mixin.client;

import net.minecraft.unmapped.C_67960412;
import net.minecraft.unmapped.C_88014908;

import org.melmevik.polyplus.client.gui.screens.connection.TerrainCard;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws the terrain card on the vanilla world-loading screen, replacing vanilla's
 * rendering whenever the card was drawn.
 */
@Mixin(C_67960412.class)
public class MixinLevelLoadingScreen {

    /**
     * Null until the constructor hook runs, and null afterwards if claim returned null. In either
     * case render falls through to vanilla.
     */
    @Unique
    private TerrainCard.Claim polyplus$card;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void polyplus$claimCard(C_88014908 networkHandler, CallbackInfo ci) {
        // Runs at RETURN, so the claim is taken once per screen instance, after the vanilla
        // constructor has finished.
        polyplus$card = TerrainCard.claim(true);
    }

    @Inject(method = "m_93956703", at = @At("HEAD"), cancellable = true)
    private void polyplus$drawCard(int mouseX, int mouseY, float tickDelta, CallbackInfo ci) {
        if (polyplus$card != null && TerrainCard.draw(polyplus$card, -1f)) ci.cancel();
    }
}
