package org.melmevik.polyplus.mixin.client;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;

import org.melmevik.polyplus.client.gui.screens.ScreenShell;
import org.melmevik.polyplus.client.gui.screens.ShellScreen;
import org.melmevik.polyplus.client.gui.screens.connection.TerrainCard;
import org.melmevik.polyplus.client.lobby.LobbyScene;
import org.melmevik.polyplus.client.utils.ClientPlatform;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * At the end of extract: sweeps the terrain-card pool for the current screen, and
 * extracts the lobby scene behind the lobby shell.
 */
@Mixin(GameRenderer.class)
public class MixinGameRendererShellScene {

    @Inject(method = "extract", at = @At("RETURN"))
    private void polyplus$extractLobbyBehindShell(DeltaTracker deltaTracker, boolean advanceGameTime, CallbackInfo ci) {
        Screen current = ClientPlatform.INSTANCE.currentScreen();
        // The sweep runs every extract, before the game-time check, and may be given a null
        // screen.
        TerrainCard.sweep(current);
        // the lobby scene is only extracted on frames that don't advance game time
        if (advanceGameTime) return;
        // and only behind the lobby shell
        if (current instanceof ShellScreen shell && shell.getShell() == ScreenShell.Lobby) {
            // Runs after vanilla's extract has finished.
            LobbyScene.onExtractEnd((GameRenderer) (Object) this, deltaTracker);
        }
    }
}
