package org.melmevik.polyplus.mixin.compat.oneconfig;

import org.melmevik.oneconfig.internal.ui.sound.UiSoundService;
import org.melmevik.oneconfig.internal.ui.sound.UiSounds;
import org.melmevik.polyplus.client.lobby.AmbienceQuiet;
import org.melmevik.polyplus.client.lobby.LobbyAmbience;
import org.melmevik.polyplus.client.lobby.UiAmbienceAccess;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps OneConfig's UI ambience from starting while the lobby plays its own music or quiet
 * mode is on, and lets the lobby stop or restart that ambience.
 */
@Pseudo
@Mixin(targets = "org/melmevik/oneconfig/internal/ui/sound/UiSounds", remap = false)
public abstract class MixinUiSounds implements UiAmbienceAccess {

    @Shadow(remap = false)
    private static boolean ambienceActive;

    @Shadow(remap = false)
    private UiSoundService getService() {
        // This body never runs; Mixin binds the method to the target's getService.
        return null;
    }

    @Shadow(remap = false)
    private void startAmbienceIfEnabled() {}

    @Inject(method = "startAmbienceIfEnabled", at = @At("HEAD"), cancellable = true, remap = false, require = 0, expect = 0)
    private void polyplus$yieldToLobby(CallbackInfo ci) {
        // No ambience while lobby music plays or quiet mode is on.
        if (LobbyAmbience.holdsMusic() || AmbienceQuiet.getQuiet()) ci.cancel();
    }

    @Override
    public void polyplus$setQuiet(boolean quiet) {
        // Changes the ambience under the UiSounds class lock.
        synchronized (UiSounds.class) {
            // When ambience is not active, there is nothing to quiet or restart.
            if (!ambienceActive) return;
            if (!quiet) {
                // Restarting goes through the hooked target method, so polyplus$yieldToLobby still
                // cancels it while lobby music holds or quiet is set.
                startAmbienceIfEnabled();
                return;
            }
            UiSoundService service = getService();
            // When getService returns null, nothing is stopped.
            if (service != null) service.stopAmbience(false);
        }
    }
}
