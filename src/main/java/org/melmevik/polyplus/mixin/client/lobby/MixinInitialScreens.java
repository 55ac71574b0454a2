package org.melmevik.polyplus.mixin.client.lobby;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Overlay;

import org.melmevik.polyplus.client.gui.lobbyshell.StartupAccessibility;
import org.melmevik.polyplus.client.lobby.StartupOverlay;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/// Polyplus: startup choreography. The vanilla accessibility onboarding screen
/// is withheld when the startup accessibility flow replaces it.
@Mixin(Gui.class)
public class MixinInitialScreens {
    @ModifyExpressionValue(method = "addInitialScreens", at = @At(value = "FIELD", target = "Lnet/minecraft/client/Options;onboardAccessibility:Z"))
    private boolean polyplus$keepAccessibilityOnCard(boolean vanillaWants) {
        // Vanilla's onboarding flag still gates the screen; the replacement can only withhold it
        // and never forces it on.
        return vanillaWants && !StartupAccessibility.replacesVanilla();
    }

    /// While the startup overlay holds the window, attempts to clear the overlay
    /// are ignored; setting any non-null overlay still passes.
    @Inject(method = "setOverlay", at = @At("HEAD"), cancellable = true)
    private void polyplus$keepStartupOverlay(Overlay overlay, CallbackInfo ci) {
        // Only null is blocked, so another overlay can replace the startup overlay but nothing can
        // clear it while it holds the window.
        if (overlay == null && StartupOverlay.holdsOverlay()) {
            ci.cancel();
        }
    }
}
