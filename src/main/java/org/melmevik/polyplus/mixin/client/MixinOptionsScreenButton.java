/*
 * Adds a button built by VanillaMenuButton to the options screen after every init. Clicks go to
 * VanillaMenuButton first.
 */
package org.melmevik.polyplus.mixin.client;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsScreen;

import org.melmevik.polyplus.client.gui.VanillaMenuButton;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(OptionsScreen.class)
public abstract class MixinOptionsScreenButton extends Screen {

    @Inject(method = "m_41805697", at = @At("RETURN")) // initGui
    private void polyplus$addOneClientButton(CallbackInfo ci) {
        // The button is built from the screen's f_05230747 and is appended after vanilla has
        // created its own buttons.
        this.f_78519977.add(VanillaMenuButton.legacyOptionsButton(this.f_05230747));
    }

    // cancels vanilla's handling only when VanillaMenuButton handled the button id
    @Inject(method = "m_30778170", at = @At("HEAD"), cancellable = true) // actionPerformed
    private void polyplus$openOneClientSettings(Button button, CallbackInfo ci) {
        // The button's id is handed to onLegacyOptionsButton.
        if (VanillaMenuButton.onLegacyOptionsButton(button.f_92999450)) ci.cancel();
    }
}
