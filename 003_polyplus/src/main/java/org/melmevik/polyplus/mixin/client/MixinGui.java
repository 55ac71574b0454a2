package org.melmevik.polyplus.mixin.client;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.class_310;
import net.minecraft.class_436;
import net.minecraft.class_437;
import net.minecraft.class_442;

import org.melmevik.polyplus.client.PolyPlusPauseConfig;
import org.melmevik.polyplus.client.gui.MainMenuReplacement;
import org.melmevik.polyplus.client.gui.pausescreen.PauseRouter;
import org.melmevik.polyplus.client.gui.pausescreen.PauseStage;
import org.melmevik.polyplus.client.lobby.LobbyScene;
import org.melmevik.polyplus.client.social.SocialOverlay;
import org.melmevik.polyplus.client.utils.ClientPlatform;
import org.melmevik.polyplus.mixin.client.access.MinecraftAccessor;
import org.melmevik.polyplus.privacy.PrivacyConsent;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Swaps screens as they are opened through {@code method_1507}: the LAN screen opens the host-world overlay,
 * pause screens go through the pause router, list screens and the title screen can be replaced by the main
 * menu replacement.
 */
@Mixin(class_310.class)
public class MixinGui {

    @WrapMethod(method = "method_1507")
    private void polyplus$replaceScreen(class_437 screen, final Operation<Void> original) {
        // The LAN screen is never opened here. The overlay opens over the current screen, and the
        // routing below is skipped.
        if (PolyPlusPauseConfig.getReplacePauseLanButton() && PrivacyConsent.allowsOnlineServices()
            && (Object) screen instanceof class_436) {
            SocialOverlay.INSTANCE.openHostCurrentWorld(ClientPlatform.INSTANCE.currentScreen());
            return;
        }
        // Order matters: the pause router runs first, PauseStage sees its result, and list
        // replacement works on that.
        screen = PauseRouter.replace(screen);
        PauseStage.onScreen(screen);
        screen = MainMenuReplacement.replaceLists(screen);
        // Title screen is replaced by the main menu replacement, opened at most once.
        if (MainMenuReplacement.enabled() && polyplus$opensTitleScreen(screen)) {
            // When the replacement is already open, nothing is opened and the current screen
            // stays.
            if (!MainMenuReplacement.alreadyOpen()) original.call(MainMenuReplacement.create());
            return;
        }
        // Read before original.call replaces the current screen.
        final boolean leavingPause = PauseRouter.leaving(screen);
        original.call(screen);
        // Reset the attack delay when leaving the pause screen.
        if (leavingPause) ((MinecraftAccessor) class_310.method_1551()).polyplus$setAttackDelay(0);
    }

    /** Whether the destination is the title screen, or no screen while no real player is in the world. */
    @Unique
    private static boolean polyplus$opensTitleScreen(final class_437 screen) {
        // A null screen counts as the title only while LobbyScene reports no real player.
        return (Object) screen instanceof class_442 || (screen == null && !LobbyScene.hasRealPlayer());
    }
}
