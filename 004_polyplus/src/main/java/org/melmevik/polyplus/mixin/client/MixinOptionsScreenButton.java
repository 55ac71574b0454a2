package org.melmevik.polyplus.mixin.client;

import net.minecraft.unmapped.C_85125467;
import net.minecraft.unmapped.C_85740840;
import net.minecraft.unmapped.C_88528069;

import org.melmevik.polyplus.client.gui.VanillaMenuButton;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(C_88528069.class)
public abstract class MixinOptionsScreenButton extends C_85740840 {

    @Inject(method = "m_41805697", at = @At("RETURN")) // initGui
    private void polyplus$addOneClientButton(CallbackInfo ci) {
        // Added on every init; its placement depends only on the screen width.
        this.f_78519977.add(VanillaMenuButton.legacyOptionsButton(this.f_05230747));
    }

    // cancels vanilla's handling only when VanillaMenuButton handled the button id
    @Inject(method = "m_30778170", at = @At("HEAD"), cancellable = true) // actionPerformed
    private void polyplus$openOneClientSettings(C_85125467 button, CallbackInfo ci) {
        if (VanillaMenuButton.onLegacyOptionsButton(button.f_92999450)) ci.cancel();
    }
}
