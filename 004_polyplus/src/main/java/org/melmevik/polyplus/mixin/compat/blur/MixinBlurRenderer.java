/*
 * Makes the blur mod's shouldBlur report false while the lobby scene is showing or the current
 * screen is a ComposeScreen; in every other case its own decision stands.
 */
package org.melmevik.polyplus.mixin.compat.blur;

import org.melmevik.compose.minecraft.screen.ComposeScreen;
import org.melmevik.polyplus.client.lobby.LobbyScene;
import org.melmevik.polyplus.client.utils.ClientPlatform;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps screens showing our own UI sharp even in the presence of "Blur".
 */
@Pseudo
@Mixin(targets = "eu.midnightdust.blur.BlurRenderer", remap = false)
public class MixinBlurRenderer {

    /**
     * Cancelling at HEAD returns before the original body runs; with require and expect at zero, a
     * missing method raises no error.
     */
    @Inject(method = "shouldBlur", at = @At("HEAD"), cancellable = true, remap = false, require = 0, expect = 0)
    private static void polyplus$keepOwnScreensSharp(CallbackInfoReturnable<Boolean> cir) {
        // The cast to Object keeps the instanceof check compiling whatever type currentScreen()
        // declares.
        if (LobbyScene.showing() || (Object) ClientPlatform.INSTANCE.currentScreen() instanceof ComposeScreen) {
            cir.setReturnValue(false);
        }
    }
}
