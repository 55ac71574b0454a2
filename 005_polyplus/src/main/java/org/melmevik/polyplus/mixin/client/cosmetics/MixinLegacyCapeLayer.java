/*
 * Two injections in C_86719536.m_07196902 pass state through the polyplus$texture field. The
 * ModifyArg observes the texture handed to f_61519959's m_60765443 and stores it unchanged. The
 * later WrapOperation on the model's m_43700146 call reads that texture and clears it.
 * CapeLayers.renderLegacy then receives the texture, the renderer, the player, the tick delta and
 * a callback that performs the original draw, so it controls when the vanilla draw runs.
 */
package org.melmevik.polyplus.mixin.client.cosmetics;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.unmapped.C_06682593;
import net.minecraft.unmapped.C_22168528;
import net.minecraft.unmapped.C_23527099;
import net.minecraft.unmapped.C_34859172;
import net.minecraft.unmapped.C_86719536;

import org.melmevik.polyplus.client.cosmetics.render.CapeLayers;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Captures the cape texture bound in {@code C_86719536}'s render and wraps the cape model's {@code m_43700146}
 * call so {@link CapeLayers} runs around it with that texture.
 */
@Mixin(C_86719536.class)
public abstract class MixinLegacyCapeLayer {
    @Shadow
    @Final
    private C_34859172 f_61519959;
    /**
     * Holds the texture only between the bind and the draw of one render; it is cleared after each
     * use, so a draw without a preceding bind passes null rather than an earlier player's texture.
     */
    @Unique private C_22168528 polyplus$texture;

    @ModifyArg(
            method = "m_07196902(Lnet/minecraft/unmapped/C_23527099;FFFFFFF)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/unmapped/C_34859172;m_60765443(Lnet/minecraft/unmapped/C_22168528;)V"))
    private C_22168528 polyplus$captureTexture(C_22168528 texture) {
        this.polyplus$texture = texture;
        // The argument is returned untouched, so vanilla's bind is unchanged and this hook only
        // records it.
        return texture;
    }

    @WrapOperation(
            method = "m_07196902(Lnet/minecraft/unmapped/C_23527099;FFFFFFF)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_06682593;m_43700146(F)V"))
    private void polyplus$capeLayers(
            C_06682593 model,
            float scale,
            Operation<Void> original,
            @Local(argsOnly = true) C_23527099 player,
            @Local(argsOnly = true, ordinal = 2) float tickDelta) {
        C_22168528 texture = this.polyplus$texture;
        this.polyplus$texture = null;
        CapeLayers.renderLegacy(
                texture,
                this.f_61519959,
                player,
                tickDelta,
                () -> original.call(model, scale));
    }
}
