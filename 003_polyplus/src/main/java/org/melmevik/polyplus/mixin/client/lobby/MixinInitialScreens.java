package org.melmevik.polyplus.mixin.client.lobby;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.class_310;
import net.minecraft.class_4071;

import org.melmevik.polyplus.client.gui.lobbyshell.StartupAccessibility;
import org.melmevik.polyplus.client.lobby.StartupOverlay;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Wires the startup overlay and the startup accessibility card into client startup.
 */
@Mixin(class_310.class)
public class MixinInitialScreens {
    // The vanilla accessibility screen is skipped when the startup card replaces it.
    @ModifyExpressionValue(
        method = "method_53525",
        at = @At(value = "FIELD", target = "Lnet/minecraft/class_315;field_41785:Z")
    )
    private boolean polyplus$keepAccessibilityOnCard(boolean pending) {
        // This can only turn a pending true into false; false stays false.
        return pending && !StartupAccessibility.replacesVanilla();
    }

    /**
     * Keeps the startup overlay in place when it would be cleared while the overlay is held.
     */
    @Inject(method = "method_18502", at = @At("HEAD"), cancellable = true)
    private void polyplus$keepStartupOverlay(class_4071 overlay, CallbackInfo ci) {
        // Only a null overlay, a clear, is blocked. Setting a new overlay always goes through.
        if (overlay == null && StartupOverlay.holdsOverlay()) {
            ci.cancel();
        }
    }
}
