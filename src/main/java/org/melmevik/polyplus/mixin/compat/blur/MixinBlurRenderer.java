/*
 * Keeps the optional blur mod from blurring this mod's own screens. Because of @Pseudo and require
 * and expect set to 0, nothing fails if that mod or its shouldBlur method is absent. When it is
 * present, shouldBlur returns false while the lobby scene is showing or the current screen is a
 * OneConfigComposeScreen; otherwise the blur mod's own logic runs.
 */
package org.melmevik.polyplus.mixin.compat.blur;

import org.melmevik.oneconfig.api.ui.v1.platform.OneConfigComposeScreen;
import org.melmevik.polyplus.client.lobby.LobbyScene;
import org.melmevik.polyplus.client.utils.ClientPlatform;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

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
        if (LobbyScene.showing() || (Object) ClientPlatform.INSTANCE.currentScreen() instanceof OneConfigComposeScreen) cir.setReturnValue(false);
    }
}
