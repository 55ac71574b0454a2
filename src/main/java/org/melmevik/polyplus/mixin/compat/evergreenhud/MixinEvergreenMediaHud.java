package org.melmevik.polyplus.mixin.compat.evergreenhud;

import org.melmevik.polyplus.client.gui.MainMenuReplacement;
import org.melmevik.polyplus.client.lobby.LobbyScene;
import org.melmevik.polyplus.client.utils.ClientPlatform;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels clicks on EvergreenHud's media overlay while the lobby scene or our
 * main menu is showing, so they don't act alongside the menu.
 */
@Pseudo
@Mixin(targets = "org.melmevik.evergreenhud.client.hud.media.MediaHud", remap = false)
public class MixinEvergreenMediaHud {
    @Inject(method = "click", at = @At("HEAD"), cancellable = true, require = 0)
    private void polyplus$ignoreClicksBehindMenu(CallbackInfo ci) {
        // The lobby check comes first and returns, so currentScreen is queried only when the scene
        // is not showing.
        if (LobbyScene.showing()) {
            ci.cancel();
            return;
        }
        // Either condition cancels the click on its own. With require at 0, a missing click method
        // does not fail.
        if (MainMenuReplacement.isMenu(ClientPlatform.INSTANCE.currentScreen())) ci.cancel();
    }
}
