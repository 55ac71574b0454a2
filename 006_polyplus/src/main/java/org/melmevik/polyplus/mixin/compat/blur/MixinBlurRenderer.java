/*
 * Forces the blur renderer's shouldBlur check to answer false at its head for these screens; as a
 * pseudo mixin with require and expect zero, it is skipped without error when the blur mod or that
 * method is absent.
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

// Disables the blur mod's background blur while the lobby scene or a Compose screen is shown.
@Pseudo
@Mixin(targets = "eu.midnightdust.blur.BlurRenderer", remap = false)
public class MixinBlurRenderer {

    @Inject(
            method = "shouldBlur",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 0,
            expect = 0
    )
    private static void polyplus$keepOwnScreensSharp(CallbackInfoReturnable<Boolean> cir) {
        // Casting to Object lets instanceof test against ComposeScreen whatever currentScreen's
        // declared type; when neither condition holds, the blur mod decides as usual.
        if (LobbyScene.showing() || (Object) ClientPlatform.INSTANCE.currentScreen() instanceof ComposeScreen) {
            cir.setReturnValue(false);
        }
    }
}
