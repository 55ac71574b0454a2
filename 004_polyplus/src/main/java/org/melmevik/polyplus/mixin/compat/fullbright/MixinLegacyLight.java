/*
 * Makes both fullbright checks answer false while the lobby scene renders or builds, or while the
 * client's f_26407825 is null, and otherwise lets the original check run.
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

// Fullbright stays off for the lobby scene and whenever no world is loaded.
@Pseudo
@Mixin(targets = "org/melmevik/fullbright/legacy/LegacyLight", remap = false)
public class MixinLegacyLight {

    /**
     * require and expect of zero mean a missing target method is skipped without an error.
     */
    @Inject(method = {"shouldBrighten", "shouldBrightenOnClient"}, at = @At("HEAD"), cancellable = true, remap = false, require = 0, expect = 0)
    private static void polyplus$keepLobbyLighting(CallbackInfoReturnable<Boolean> cir) {
        if (polyplus$outsideWorld()) cir.setReturnValue(false);
    }

    /**
     * A private helper added to the target class so it cannot clash with the target's own members.
     */
    @Unique
    private static boolean polyplus$outsideWorld() {
        return LobbyApi.isRendering() || LobbyApi.isBuilding() || Minecraft.m_20213497().f_26407825 == null;
    }
}
