/*
 * Hooks the start of a keyboard-handler method and skips its body whenever the key-binds settings
 * code reports that character input should be blocked.
 */
package org.melmevik.polyplus.mixin.client;

import net.minecraft.client.KeyboardHandler;

import org.melmevik.polyplus.client.gui.screens.settings.KeyBindsPlatform;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KeyboardHandler.class)
public class MixinKeyBindCaptureChar {
    @Inject(method = "method_1457", at = @At("HEAD"), cancellable = true)
    private void polyplus$blockCaptureChar(final CallbackInfo ci) {
        if (KeyBindsPlatform.blockChar()) {
            // Cancelling at the head means none of the original method runs.
            ci.cancel();
        }
    }
}
