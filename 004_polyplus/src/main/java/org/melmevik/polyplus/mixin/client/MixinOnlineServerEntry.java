/*
 * Wraps each server-list entry's render and click methods. When FeaturedServerRowRegistry has a
 * row for the entry, drawing work runs both before and after vanilla's render. Clicks are first
 * checked against the row's dismiss area and then against the save column. Entries without a row
 * pass through to vanilla unchanged.
 */
package org.melmevik.polyplus.mixin.client;

import net.minecraft.unmapped.C_20444150;

import org.melmevik.polyplus.client.featured.FeaturedCampaign;
import org.melmevik.polyplus.client.featured.FeaturedServerListAccess;
import org.melmevik.polyplus.client.featured.FeaturedServerRowRegistry;
import org.melmevik.polyplus.client.featured.FeaturedServerVanillaRenderer;
import org.melmevik.polyplus.client.featured.FeaturedServers;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Renders featured rows of the server list through {@link FeaturedServerVanillaRenderer}
 * and handles their dismiss/restore and save clicks.
 */
@Mixin(C_20444150.class)
public abstract class MixinOnlineServerEntry {

    @Inject(method = "m_79286027", at = @At("HEAD")) // render
    private void polyplus$beforeRender(int index, int x, int y, int listWidth, int slotHeight,
                                       int mouseX, int mouseY, boolean isSelected, CallbackInfo ci) {
        final FeaturedServerRowRegistry.Row row = FeaturedServerRowRegistry.get(this);
        // The before pass gets the row's geometry at HEAD. The after pass at RETURN gets the mouse
        // position, so together they bracket vanilla's own drawing of the entry.
        if (row != null) FeaturedServerVanillaRenderer.before(row, x, y, listWidth, slotHeight);
    }

    @Inject(method = "m_79286027", at = @At("RETURN"))
    private void polyplus$afterRender(int index, int x, int y, int listWidth, int slotHeight,
                                      int mouseX, int mouseY, boolean isSelected, CallbackInfo ci) {
        final FeaturedServerRowRegistry.Row row = FeaturedServerRowRegistry.get(this);
        if (row != null) FeaturedServerVanillaRenderer.after(row, mouseX, mouseY);
    }

    @Inject(method = "m_33696468", at = @At("HEAD"), cancellable = true) // mouseClicked
    private void polyplus$mouseClicked(int index, int mouseX, int mouseY, int mouseEvent,
                                       int relativeX, int relativeY, CallbackInfoReturnable<Boolean> cir) {
        final FeaturedServerRowRegistry.Row row = FeaturedServerRowRegistry.get(this);
        // Unregistered entries keep vanilla's click behaviour.
        if (row == null) return;
        final FeaturedServerListAccess list = (FeaturedServerListAccess) row.list();

        if (row.dismissHit(mouseX, mouseY)) {
            final FeaturedCampaign featured = row.server().getFeatured();
            if (featured != null) {
                // The dismiss control toggles: a promoted row is dismissed and any other row is
                // restored, both keyed by the campaign id.
                if (row.promoted()) {
                    FeaturedServers.dismissMultiplayer(featured.getCampaignId(), false);
                } else {
                    FeaturedServers.restoreMultiplayer(featured.getCampaignId());
                }
            }
            // The list is rebuilt even when the server has no campaign. Setting a return value
            // cancels vanilla and reports the click as handled.
            list.polyplus$rebuildFeaturedServers();
            cir.setReturnValue(true);
            return;
        }

        // a click between x 16 and 32 inside the row saves the featured server
        if (relativeX > 16 && relativeX < 32) {
            list.polyplus$saveFeaturedServer(row);
            // After saving, m_57045190 is called on the row's screen before the click is marked
            // handled.
            row.screen().m_57045190();
            cir.setReturnValue(true);
        }
    }
}
