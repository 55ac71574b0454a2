/*
 * Wraps the m_21149051 call made from C_34859172.m_70526196 and passes every argument through
 * unchanged. Only the NameTags state around the call differs.
 */
package org.melmevik.polyplus.mixin.client.nameplate.render;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.unmapped.C_34859172;
import net.minecraft.unmapped.C_42232651;

import org.melmevik.polyplus.client.nameplate.render.NameTags;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Brackets the player renderer's name line call with {@link NameTags#enterNameLine} and
 * {@link NameTags#leaveNameLine}, restoring the previous entity even if drawing throws.
 */
@Mixin(C_34859172.class)
public class MixinNameTagPlayer {

    @WrapOperation(method = "m_70526196(Lnet/minecraft/unmapped/C_23527099;DDDLjava/lang/String;FD)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_71252617;m_21149051(Lnet/minecraft/unmapped/C_42232651;DDDLjava/lang/String;FD)V"))
    private void polyplus$wrapNameLine(C_34859172 renderer, C_42232651 entity, double x, double y, double z, String text,
            float scale, double distance, Operation<Void> original) {
        // enterNameLine returns the entity it replaces. It is held here so that nested calls
        // unwind to the right one.
        C_42232651 previous = NameTags.enterNameLine(entity);
        try {
            original.call(renderer, entity, x, y, z, text, scale, distance);
        } finally {
            // This sits in finally so that an exception from the wrapped call cannot leave this
            // entity set for later tags.
            NameTags.leaveNameLine(previous);
        }
    }
}
