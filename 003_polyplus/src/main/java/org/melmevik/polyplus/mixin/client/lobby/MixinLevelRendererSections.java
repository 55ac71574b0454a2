/*
 * This hook applies only when neither sodium nor vulkanmod is loaded. While lobby terrain is
 * active, it pushes LobbyScene.aimDistance() into a shader during method_3251 of class_761.
 */
package org.melmevik.polyplus.mixin.client.lobby;

import com.llamalad7.mixinextras.sugar.Local;
import com.moulberry.mixinconstraints.annotations.IfModAbsent;
import com.moulberry.mixinconstraints.annotations.IfModAbsents;

import net.minecraft.class_5944;
import net.minecraft.class_761;

import org.melmevik.polyplus.client.lobby.LobbyScene;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@IfModAbsents({@IfModAbsent("sodium"), @IfModAbsent("vulkanmod")})
@Mixin(class_761.class)
public class MixinLevelRendererSections {

    // Passes the lobby aim distance to the section shader's "LobbyAim" uniform.
    @Inject(
            method = "method_3251",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_5944;method_34586()V"
            )
    )
    private void polyplus$lobbyAim(CallbackInfo ci, @Local class_5944 shader) {
        // The hook fires before each class_5944.method_34586 call in method_3251, so the value is
        // in place for that call. @Local with no ordinal needs exactly one class_5944 local in
        // scope there.
        if (LobbyScene.terrainActive()) {
            shader.method_35785("LobbyAim").method_1251(LobbyScene.aimDistance());
        }
    }
}
