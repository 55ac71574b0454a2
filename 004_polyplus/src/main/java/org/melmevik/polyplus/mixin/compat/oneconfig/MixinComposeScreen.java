package org.melmevik.polyplus.mixin.compat.oneconfig;

import net.minecraft.client.Minecraft;
import net.minecraft.unmapped.C_85740840;
import net.minecraft.unmapped.C_95462098;

import org.melmevik.compose.minecraft.screen.ComposeScreen;
import org.melmevik.polyplus.client.gui.MenuPanorama;
import org.melmevik.polyplus.client.gui.PolyPlusLobbyScreen;
import org.melmevik.polyplus.client.lobby.LobbyScene;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Chooses the backdrop of Compose screens: the lobby scene or our menu panorama instead of
 * OneConfig's own panorama.
 */
@Mixin(value = ComposeScreen.class, remap = false)
public abstract class MixinComposeScreen {

    @Shadow
    private C_95462098 panorama;

    /**
     * Runs at the HEAD of every render, so the backdrop choice is remade each frame.
     */
    @Inject(method = "m_93956703", at = @At("HEAD"), remap = true)
    private void polyplus$drawBackdrop(int mouseX, int mouseY, float tickDelta, CallbackInfo ci) {
        // The cast goes through Object because the mixin class is not a C_85740840 at compile
        // time.
        C_85740840 self = (C_85740840) (Object) this;
        // While the lobby scene shows, or on our own lobby screen, no panorama is drawn.
        if (LobbyScene.showing() || (Object) self instanceof PolyPlusLobbyScreen) {
            // The field stays null afterwards, until the branch below restores it.
            this.panorama = null;
            return;
        }
        // Other Compose screens get our menu backdrop if it draws; otherwise, outside a
        // world, they fall back to the legacy panorama.
        if (MenuPanorama.drawComposeBackdrop(self)) {
            this.panorama = null;
        } else if (this.panorama == null && Minecraft.m_20213497().f_26407825 == null) {
            this.panorama = MenuPanorama.legacyPanorama();
        }
    }
}
