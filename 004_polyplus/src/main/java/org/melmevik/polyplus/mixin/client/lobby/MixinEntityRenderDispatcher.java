/*
 * Adjusts two values that C_32232284 reads while it renders entities. The int from the entity's
 * m_81920515 call in m_71570940 is passed to PauseAvatar.light along with that entity, and the
 * f_93250883 flag read in m_94187705 is combined with LobbyScene's terrain state.
 */
package org.melmevik.polyplus.mixin.client.lobby;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.unmapped.C_32232284;
import net.minecraft.unmapped.C_42232651;

import org.melmevik.polyplus.client.gui.pausescreen.PauseAvatar;
import org.melmevik.polyplus.client.lobby.LobbyScene;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(C_32232284.class)
public class MixinEntityRenderDispatcher {
    // Lets the pause avatar override the brightness sampled for the entity.
    @ModifyExpressionValue(method = "m_71570940(Lnet/minecraft/unmapped/C_42232651;FZ)Z", at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_42232651;m_81920515(F)I"))
    private int polyplus$keyLightPauseAvatar(int original, @Local(argsOnly = true) C_42232651 entity) {
        return PauseAvatar.light(entity, original);
    }

    // Hitboxes are never drawn while the lobby terrain is active.
    @ModifyExpressionValue(method = "m_94187705(Lnet/minecraft/unmapped/C_42232651;DDDFFZ)Z", at = @At(value = "FIELD", target = "Lnet/minecraft/unmapped/C_32232284;f_93250883:Z"))
    private boolean polyplus$hideLobbyHitboxes(boolean original) {
        // The flag stays true only when vanilla set it and no lobby terrain is active; a true flag
        // with the terrain active gives false.
        return original && !LobbyScene.terrainActive();
    }
}
