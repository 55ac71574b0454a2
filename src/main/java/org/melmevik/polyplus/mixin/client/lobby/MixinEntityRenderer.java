/*
 * Adjusts three values that entity rendering reads. Two come from method_72979: the shadow flag
 * from class_7172.method_41753 and the maximum shadow distance read from class_10017.field_53332.
 * The third is the packed light returned by method_24088.
 */
package org.melmevik.polyplus.mixin.client.lobby;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.world.entity.Entity;
import net.minecraft.client.renderer.entity.EntityRenderer;

import org.melmevik.polyplus.client.gui.pausescreen.PauseAvatar;
import org.melmevik.polyplus.client.lobby.LobbyHologram;
import org.melmevik.polyplus.client.lobby.LobbyScene;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Forces entity shadows on in the lobby, extends their distance, and adjusts entity light.
 */
@Mixin(EntityRenderer.class)
public class MixinEntityRenderer {

    @ModifyExpressionValue(
        method = "method_72979",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_7172;method_41753()Ljava/lang/Object;")
    )
    private Object polyplus$forceLobbyShadows(Object current) {
        // No shadows while holograms are being extracted.
        if (LobbyHologram.extracting) return Boolean.FALSE;
        // Hologram extraction takes priority over the lobby, so shadows are off then even with the
        // terrain active; outside the lobby, the option's own value passes through.
        return LobbyScene.terrainActive() ? Boolean.TRUE : current;
    }

    @ModifyExpressionValue(
        method = "method_72979",
        at = @At(value = "FIELD", target = "Lnet/minecraft/class_10017;field_53332:D")
    )
    private double polyplus$extendLobbyShadows(double maxDistance) {
        return LobbyScene.shadowDistance(maxDistance);
    }

    @ModifyReturnValue(method = "method_24088", at = @At("RETURN"))
    private int polyplus$keyLightLobbyCast(int packed, Entity entity, float partialTickTime) {
        // LobbyScene.lightFor adjusts the packed value first, and PauseAvatar.light receives that
        // result, so the pause avatar has the final say.
        return PauseAvatar.light(entity, LobbyScene.lightFor(entity, packed));
    }
}
