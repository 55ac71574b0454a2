/*
 * Lets PauseAvatar adjust how an entity is drawn by hooking this renderer's method_4054 and two of
 * its float-returning methods, method_4045 and method_4044. The wrap calls PauseAvatar.beginLegacy
 * before the original render and endLegacy after it. The age, attack and walk values go through
 * PauseAvatar, keyed by the entity. After the model's method_2819 call, class_591 models also push
 * their root part onto the pose stack.
 */
package org.melmevik.polyplus.mixin.client.cosmetics;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.class_1309;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_583;
import net.minecraft.class_591;
import net.minecraft.class_922;

import org.melmevik.polyplus.client.cosmetics.access.PlayerModelRootAccess;
import org.melmevik.polyplus.client.gui.pausescreen.PauseAvatar;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Poses the pause menu's avatar around each render, settles its breathing, attack and walk animation
 * values, and applies the emote root transform to player models after the model is set up.
 */
@Mixin(class_922.class)
public abstract class MixinLivingEntityRenderer {

    /**
     * Read only after method_2819 runs; it is cast to PlayerModelRootAccess only when it is a
     * class_591.
     */
    @Shadow protected class_583<?> field_4737;

    @WrapMethod(method = "method_4054(Lnet/minecraft/class_1309;FFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V")
    private void polyplus$posePauseAvatar(class_1309 entity, float yaw, float partialTicks, class_4587 poseStack,
                                          class_4597 buffers, int light,
                                          Operation<Void> original) {
        // A null result means there is nothing to restore, so endLegacy is skipped.
        float[] held = PauseAvatar.beginLegacy(entity);
        try {
            original.call(entity, yaw, partialTicks, poseStack, buffers, light);
        } finally {
            if (held != null) PauseAvatar.endLegacy(entity, held);
        }
    }

    @ModifyReturnValue(method = "method_4045", at = @At("RETURN"))
    private float polyplus$breathePauseAvatar(float ageInTicks, class_1309 entity) {
        // The entity is the target method's argument, passed so PauseAvatar can decide per entity
        // whether to replace the age value.
        return PauseAvatar.legacyAge(entity, ageInTicks);
    }

    @ModifyReturnValue(method = "method_4044", at = @At("RETURN"))
    private float polyplus$settleAttack(float attackAnim, class_1309 entity) {
        return PauseAvatar.legacyFade(entity, attackAnim);
    }

    /**
     * Filters only the value returned by the method_48570 call inside method_4054, not the whole
     * render.
     */
    @ModifyExpressionValue(method = "method_4054(Lnet/minecraft/class_1309;FFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_8080;method_48570(F)F"))
    private float polyplus$settleWalk(float speedValue, @Local(argsOnly = true) class_1309 entity) {
        return PauseAvatar.legacyFade(entity, speedValue);
    }

    // Applies the player model's root transform (moved by emotes) to the pose stack once the model is set up.
    @Inject(method = "method_4054(Lnet/minecraft/class_1309;FFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_583;method_2819(Lnet/minecraft/class_1297;FFFFF)V", shift = At.Shift.AFTER))
    private void polyplus$applyEmoteRoot(class_1309 entity, float yaw, float partialTicks, class_4587 poseStack,
                                         class_4597 buffers, int light,
                                         CallbackInfo ci) {
        // Models that are not class_591 skip this, since only those are cast to
        // PlayerModelRootAccess here.
        if ((Object) this.field_4737 instanceof class_591) {
            ((PlayerModelRootAccess) this.field_4737).polyplus$root().method_22703(poseStack);
        }
    }
}
