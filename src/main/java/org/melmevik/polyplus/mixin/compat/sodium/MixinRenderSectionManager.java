/*
 * Overrides Sodium's section search distance while the lobby renders; at other times Sodium
 * computes its own value.
 */
package org.melmevik.polyplus.mixin.compat.sodium;

import net.minecraft.client.Minecraft;

import org.melmevik.polyplus.api.lobby.LobbyApi;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// While the lobby renders, have Sodium search the full render distance
// (in blocks) for sections.
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager", remap = false)
public class MixinRenderSectionManager {
    @Inject(method = "getSearchDistance", at = @At("HEAD"), cancellable = true, remap = false, require = 0, expect = 0)
    private void polyplus$searchWholeLobby(CallbackInfoReturnable<Float> cir) {
        // The option value is multiplied by 16 blocks per chunk; for example, 12 returns 192.0f.
        if (LobbyApi.isRendering())
            cir.setReturnValue(Minecraft.method_1551().field_1690.method_38521() * 16.0f);
    }
}
