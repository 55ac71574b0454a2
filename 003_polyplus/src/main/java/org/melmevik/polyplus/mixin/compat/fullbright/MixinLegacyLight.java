/*
 * Turns off legacy fullbright brightening during lobby rendering or building, or when field_1687
 * of the class_310.method_1551() instance is null; both brighten checks share one hook.
 */
package org.melmevik.polyplus.mixin.compat.fullbright;

import net.minecraft.class_310;

import org.melmevik.polyplus.api.lobby.LobbyApi;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "org/melmevik/fullbright/legacy/LegacyLight", remap = false)
public class MixinLegacyLight {
    @Inject(method = {"shouldBrighten", "shouldBrightenOnClient"}, at = @At("HEAD"), cancellable = true,
            remap = false, require = 0, expect = 0)
    private static void polyplus$keepLobbyLighting(CallbackInfoReturnable<Boolean> cir) {
        // Returning false cancels the check. Otherwise the original method runs unchanged and
        // gives its own answer.
        if (polyplus$outsideWorld()) cir.setReturnValue(false);
    }

    @Unique
    private static boolean polyplus$outsideWorld() {
        // The LobbyApi checks come first, so the null test is reached only when neither lobby
        // state holds.
        return LobbyApi.isRendering() || LobbyApi.isBuilding()
            || class_310.method_1551().field_1687 == null;
    }
}
