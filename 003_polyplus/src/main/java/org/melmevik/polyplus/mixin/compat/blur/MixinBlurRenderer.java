/*
 * Forces the optional blur renderer's shouldBlur to answer false while the lobby scene is showing
 * or the current screen is a ComposeScreen; in every other case its own answer stands.
 */
package org.melmevik.polyplus.mixin.compat.blur;

import org.melmevik.oneconfig.internal.ui.compose.ComposeScreen;
import org.melmevik.polyplus.client.lobby.LobbyScene;
import org.melmevik.polyplus.client.utils.ClientPlatform;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "eu/midnightdust/blur/BlurRenderer", remap = false)
public class MixinBlurRenderer {
    @Inject(method = "shouldBlur", at = @At("HEAD"), cancellable = true, remap = false, require = 0, expect = 0)
    private static void polyplus$keepOwnScreensSharp(CallbackInfoReturnable<Boolean> cir) {
        // no blur behind the lobby or a ComposeScreen
        if (LobbyScene.showing() || (Object) ClientPlatform.INSTANCE.currentScreen() instanceof ComposeScreen) {
            // Setting a return value on a cancellable callback ends shouldBlur at once, so its own
            // checks never run in these two cases.
            cir.setReturnValue(false);
        }
    }
}
