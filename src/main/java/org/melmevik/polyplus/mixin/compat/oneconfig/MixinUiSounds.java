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
 * Lets the lobby silence OneConfig's UI ambience. Two seams: [quiet] stops or restarts the ambience live, and
 * [startAmbienceIfEnabled] is cancelled at its HEAD while the lobby holds the music or quiet is set, so an OneConfig
 * screen opening meanwhile cannot relaunch it.
 */
@Pseudo
@Mixin(targets = "org.melmevik.oneconfig.internal.ui.sound.UiSounds", remap = false)
public abstract class MixinUiSounds implements UiAmbienceAccess {
    @Shadow(remap = false)
    private static boolean ambienceActive;

    @Shadow(remap = false)
    private UiSoundService getService() {
        return null;
    }

    @Shadow(remap = false)
    private void startAmbienceIfEnabled() {
    }

    @Inject(
            method = "startAmbienceIfEnabled",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 0,
            expect = 0
    )
    private void polyplus$yieldToLobby(CallbackInfo ci) {
        // Either condition cancels, so an OneConfig screen opening while the lobby holds the music
        // cannot restart the ambience.
        if (LobbyAmbience.holdsMusic() || AmbienceQuiet.getQuiet()) {
            ci.cancel();
        }
    }

    @Override
    public void polyplus$setQuiet(boolean quiet) {
        // Locking on UiSounds.class makes the active check and the stop or restart one step for
        // any code that locks the same class.
        synchronized (UiSounds.class) {
            // With no ambience running, neither quiet nor unquiet starts one.
            if (!ambienceActive) {
                return;
            }

            if (!quiet) {
                // This call passes through the HEAD injection above, so it is still cancelled
                // while the lobby holds the music.
                startAmbienceIfEnabled();
                return;
            }

            UiSoundService service = getService();
            // With no service there is nothing to stop, and the call is a no-op.
            if (service != null) {
                service.stopAmbience(false);
            }
        }
    }
}
