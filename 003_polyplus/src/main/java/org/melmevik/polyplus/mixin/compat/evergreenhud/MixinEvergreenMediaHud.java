/*
 * Stops the media HUD's click handler from running while the lobby scene is shown or the current
 * screen counts as the replacement main menu.
 */
package org.melmevik.polyplus.mixin.compat.evergreenhud;

import org.melmevik.polyplus.client.gui.MainMenuReplacement;
import org.melmevik.polyplus.client.lobby.LobbyScene;
import org.melmevik.polyplus.client.utils.ClientPlatform;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "org/melmevik/evergreenhud/client/hud/media/MediaHud", remap = false)
public class MixinEvergreenMediaHud {
    @Inject(method = "click", at = @At("HEAD"), cancellable = true, require = 0)
    private void polyplus$ignoreClicksBehindMenu(CallbackInfo ci) {
        // The screen check is made only when the lobby scene is not showing, and cancelling at the
        // head skips the whole handler, so the HUD never processes that click.
        if (LobbyScene.showing() || MainMenuReplacement.isMenu(ClientPlatform.INSTANCE.currentScreen())) {
            ci.cancel();
        }
    }
}
