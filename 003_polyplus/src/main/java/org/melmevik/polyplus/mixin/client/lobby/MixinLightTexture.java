/*
 * While LobbyScene reports terrain active, this rewrites values inside method_3313 of class_765
 * through LobbySky. It changes a stored float factor, the first lerp result, and the three
 * method_23795 results, each rebuilt from one channel of a colour local. Otherwise every value
 * passes through.
 */
package org.melmevik.polyplus.mixin.client.lobby;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.class_765;

import org.joml.Vector3f;
import org.melmevik.polyplus.client.lobby.LobbyScene;
import org.melmevik.polyplus.client.lobby.LobbySky;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(class_765.class)
public class MixinLightTexture {

    /**
     * Ordinal 2 selects the third float local of method_3313, so the swap happens each time that
     * local is stored. If the local order changes, the hook lands on a different value.
     */
    @ModifyVariable(
            method = "method_3313",
            at = @At("STORE"),
            ordinal = 2
    )
    private float polyplus$lobbySkyFactor(float factor) {
        return LobbyScene.terrainActive() ? LobbySky.skyLightFactor(factor) : factor;
    }

    @ModifyExpressionValue(
            method = "method_3313",
            at = @At(
                    value = "INVOKE",
                    target = "Lorg/joml/Vector3f;lerp(Lorg/joml/Vector3fc;F)Lorg/joml/Vector3f;",
                    ordinal = 0,
                    remap = false
            )
    )
    private Vector3f polyplus$lobbySkyLight(Vector3f color) {
        // The result is wrapped in a new Vector3f, so the rest of method_3313 works on a fresh
        // copy rather than the object skyLightColor returned.
        return LobbyScene.terrainActive() ? new Vector3f(LobbySky.skyLightColor(color)) : color;
    }

    @ModifyExpressionValue(
            method = "method_3313",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_765;method_23795(F)F",
                    ordinal = 0
            )
    )
    private float polyplus$notGammaRed(float original, @Local(ordinal = 1) Vector3f color) {
        // @Local(ordinal = 1) takes the second Vector3f local. Calls 0, 1 and 2 of method_23795
        // are treated as red, green and blue, passing x, y and z respectively along with the whole
        // vector.
        return LobbyScene.terrainActive() ? LobbySky.notGamma(color.x, color) : original;
    }

    @ModifyExpressionValue(
            method = "method_3313",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_765;method_23795(F)F",
                    ordinal = 1
            )
    )
    private float polyplus$notGammaGreen(float original, @Local(ordinal = 1) Vector3f color) {
        return LobbyScene.terrainActive() ? LobbySky.notGamma(color.y, color) : original;
    }

    @ModifyExpressionValue(
            method = "method_3313",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_765;method_23795(F)F",
                    ordinal = 2
            )
    )
    private float polyplus$notGammaBlue(float original, @Local(ordinal = 1) Vector3f color) {
        return LobbyScene.terrainActive() ? LobbySky.notGamma(color.z, color) : original;
    }
}
