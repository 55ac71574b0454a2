/*
 * Hooks class_898 so that, while LobbyScene.terrainActive() is true, the option value read in
 * method_3954 becomes Boolean.TRUE and two boolean checks are forced false: the method_3958 result
 * and the field_4680 read. The double read from class_10017.field_53332 in that same method always
 * goes to LobbyScene.shadowDistance, whether or not the terrain is active. Each hook asks
 * LobbyScene at the moment of the call and keeps no state of its own.
 */
package org.melmevik.polyplus.mixin.client.lobby;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.class_898;

import org.melmevik.polyplus.client.lobby.LobbyScene;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_898.class)
public class MixinEntityRenderDispatcher {
    @Unique
    private static final String POLYPLUS_RENDER = "render(Lnet/minecraft/world/entity/Entity;DDDFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;ILnet/minecraft/client/renderer/entity/EntityRenderer;)V";

    // Force shadows on while the lobby terrain is active.
    @ModifyExpressionValue(method = "method_3954(Lnet/minecraft/class_1297;DDDFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;ILnet/minecraft/class_897;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_7172;method_41753()Ljava/lang/Object;"))
    private Object polyplus$forceLobbyShadows(Object original) {
        // The matched call returns Object, so a boxed Boolean.TRUE stands in for it; outside the
        // lobby the original object is passed through as is.
        return LobbyScene.terrainActive() ? Boolean.TRUE : original;
    }

    // Let the lobby scene adjust the shadow distance.
    @ModifyExpressionValue(method = "method_3954(Lnet/minecraft/class_1297;DDDFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;ILnet/minecraft/class_897;)V",
            at = @At(value = "FIELD", target = "Lnet/minecraft/class_10017;field_53332:D"))
    private double polyplus$extendLobbyShadows(double original) {
        return LobbyScene.shadowDistance(original);
    }

    // Hide hitboxes while the lobby terrain is active.
    @ModifyReturnValue(method = "method_3958", at = @At("RETURN"))
    private boolean polyplus$hideLobbyHitboxes(boolean original) {
        // A false result stays false, and a true one turns false only while the terrain is active,
        // so the method behaves as before outside the lobby.
        return original && !LobbyScene.terrainActive();
    }

    /**
     * Reads of this class's own field_4680 inside method_3954 follow the same rule as the
     * method_3958 result: they are cleared while the lobby terrain is active and untouched
     * otherwise.
     */
    @ModifyExpressionValue(method = "method_3954(Lnet/minecraft/class_1297;DDDFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;ILnet/minecraft/class_897;)V",
            at = @At(value = "FIELD", target = "Lnet/minecraft/class_898;field_4680:Z"))
    private boolean polyplus$hideLobbyHitboxLines(boolean original) {
        return original && !LobbyScene.terrainActive();
    }
}
