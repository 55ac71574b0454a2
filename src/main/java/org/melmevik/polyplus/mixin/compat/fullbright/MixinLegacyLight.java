/*
 * Forces FullBright's legacy brightening checks to report no brightening while the lobby is
 * rendering or building, or while no client level exists. At all other times FullBright decides
 * for itself.
 */
package org.melmevik.polyplus.mixin.compat.fullbright;

import net.minecraft.client.Minecraft;

import org.melmevik.polyplus.api.lobby.LobbyApi;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes both FullBright brightening checks return {@code false} while the lobby
 * is rendering or building, or when there is no world.
 */
@Pseudo
@Mixin(targets = "org.melmevik.fullbright.legacy.LegacyLight", remap = false)
public class MixinLegacyLight {
    /**
     * One injection covers both method names. Each returns false from HEAD when the helper says
     * so, and otherwise falls through to FullBright's own logic.
     */
    @Inject(method = {"shouldBrighten", "shouldBrightenOnClient"}, at = @At("HEAD"), cancellable = true, remap = false, require = 0, expect = 0)
    private static void polyplus$keepLobbyLighting(CallbackInfoReturnable<Boolean> cir) {
        if (polyplus$outsideWorld()) cir.setReturnValue(false);
    }

    @Unique
    private static boolean polyplus$outsideWorld() {
        // True when any one of three holds: the lobby is rendering, the lobby is being built, or
        // Minecraft has no client level loaded.
        return LobbyApi.isRendering() || LobbyApi.isBuilding() || Minecraft.getInstance().level == null;
    }
}
