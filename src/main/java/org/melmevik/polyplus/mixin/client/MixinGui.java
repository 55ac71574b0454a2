package org.melmevik.polyplus.mixin.client;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.ShareToLanScreen;
import net.minecraft.client.gui.screens.TitleScreen;

import org.melmevik.polyplus.client.PolyPlusPauseConfig;
import org.melmevik.polyplus.client.gui.MainMenuReplacement;
import org.melmevik.polyplus.client.gui.pausescreen.PauseRouter;
import org.melmevik.polyplus.client.gui.pausescreen.PauseStage;
import org.melmevik.polyplus.client.gui.screens.Routed;
import org.melmevik.polyplus.client.gui.screens.ScreenRouter;
import org.melmevik.polyplus.client.gui.screens.settings.SettingsMemory;
import org.melmevik.polyplus.client.lobby.LobbyScene;
import org.melmevik.polyplus.client.social.SocialOverlay;
import org.melmevik.polyplus.client.utils.ClientPlatform;
import org.melmevik.polyplus.mixin.client.access.MinecraftAccessor;
import org.melmevik.polyplus.privacy.PrivacyConsent;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(Gui.class)
public class MixinGui {

    @WrapMethod(method = "setScreen")
    private void polyplus$replaceScreen(Screen input, Operation<Void> original) {
        // The LAN screen is never opened here: the host-world overlay opens over the current screen
        // instead, and the routing below is skipped.
        if (PolyPlusPauseConfig.getReplacePauseLanButton() && PrivacyConsent.allowsOnlineServices() && input instanceof ShareToLanScreen) {
            SocialOverlay.openHostCurrentWorld(ClientPlatform.currentScreen());
            return;
        }
        // Closing a screen becomes whatever SettingsMemory returns, which may still be null.
        input = input != null ? input : SettingsMemory.returning();

        // Pause routing comes first, so PauseStage and the later steps see the routed screen.
        input = PauseRouter.replace(input);
        PauseStage.onScreen(input);

        // swap vanilla's list screens for the replacement ones
        input = MainMenuReplacement.replaceLists(input);

        Routed routed = ScreenRouter.route(input);
        // A consumed route opens nothing at all.
        if (routed.getConsumed()) return;
        input = routed.getScreen();

        if (MainMenuReplacement.replacesTitleScreen() && polyplus$opensTitleScreen(input)) {
            // open the replacement main menu instead, unless it is already showing
            if (!MainMenuReplacement.alreadyOpen()) original.call(MainMenuReplacement.create());
            return;
        }

        // reset the attack delay after leaving the pause screen
        boolean backFromPause = PauseRouter.leaving(input);
        original.call(input);
        if (backFromPause) {
            ((MinecraftAccessor) Minecraft.getInstance()).polyplus$setAttackDelay(0);
        }
    }

    @Unique
    private static boolean polyplus$opensTitleScreen(Screen next) {
        // The && binds tighter than the ||, so this is a TitleScreen, or null with no real player.
        return next instanceof TitleScreen
                // no screen without a real player means the title screen
                || next == null
                && !LobbyScene.hasRealPlayer();
    }
}
