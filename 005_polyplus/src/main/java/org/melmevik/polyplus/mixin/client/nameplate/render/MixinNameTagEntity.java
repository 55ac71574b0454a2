/*
 * Hooks C_53593123.m_28017159 at its head and at four calls inside it, handing each value to
 * NameTags. The entity is registered first. Then the first float of the second m_51248307 call,
 * the fourth float of the m_01677209 call and both m_72964882 text draws are replaced by NameTags
 * results. The later hooks take no entity, so they depend on running after the head hook within
 * the same call. Priority 1100 orders these injections against other mixins on the same class.
 */
package org.melmevik.polyplus.mixin.client.nameplate.render;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.unmapped.C_23014920;
import net.minecraft.unmapped.C_42232651;
import net.minecraft.unmapped.C_53593123;

import org.melmevik.polyplus.client.nameplate.render.NameTags;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Entity nameplate layout: camera pitch, background alpha and the name text are routed
 * through {@link NameTags}.
 */
@Mixin(value = C_53593123.class, priority = 1100)
public class MixinNameTagEntity {

    /**
     * Injected at HEAD, so within one call NameTags.begin always runs before any of the argument
     * and draw hooks below.
     */
    @Inject(method = "m_28017159(Lnet/minecraft/unmapped/C_42232651;Ljava/lang/String;DDDI)V", at = @At("HEAD"))
    private void polyplus$beginNameTag(C_42232651 entity, String text, double x, double y, double z, int maxDistance, CallbackInfo ci) {
        NameTags.begin(entity);
    }

    /**
     * ordinal 1 selects the second m_51248307 call in the method, and index 0 swaps its first
     * float for NameTags.cameraPitch. Returning the argument as given leaves the call as it was.
     */
    @ModifyArg(method = "m_28017159(Lnet/minecraft/unmapped/C_42232651;Ljava/lang/String;DDDI)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_37925375;m_51248307(FFFF)V", ordinal = 1), index = 0)
    private float polyplus$faceCamera(float pitch) {
        return NameTags.cameraPitch(pitch);
    }

    /**
     * With no ordinal this applies to every m_01677209 call in the method. index 3 is the fourth
     * float, which NameTags.backgroundAlpha supplies instead.
     */
    @ModifyArg(method = "m_28017159(Lnet/minecraft/unmapped/C_42232651;Ljava/lang/String;DDDI)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_93396801;m_01677209(FFFF)Lnet/minecraft/unmapped/C_93396801;"), index = 3)
    private float polyplus$hideBackground(float alpha) {
        return NameTags.backgroundAlpha(alpha);
    }

    /** The first draw of the tag text, the see-through one. */
    @WrapOperation(method = "m_28017159(Lnet/minecraft/unmapped/C_42232651;Ljava/lang/String;DDDI)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_23014920;m_72964882(Ljava/lang/String;III)I", ordinal = 0))
    private int polyplus$drawSeeThroughNameText(C_23014920 font, String text, int x, int y, int color,
            Operation<Integer> original) {
        // The vanilla draw is passed on as original, so NameTags decides whether and how it runs.
        // Its int return becomes the call's result.
        return NameTags.drawSeeThroughName(font, text, x, y, color, original);
    }

    /** The second draw of the tag text. */
    @WrapOperation(method = "m_28017159(Lnet/minecraft/unmapped/C_42232651;Ljava/lang/String;DDDI)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_23014920;m_72964882(Ljava/lang/String;III)I", ordinal = 1))
    private int polyplus$drawNameText(C_23014920 font, String text, int x, int y, int color,
            Operation<Integer> original) {
        // Same pattern as the first draw, but ordinal 1 targets the second m_72964882 call and
        // routes it to drawName, which the sneaking hook also uses.
        return NameTags.drawName(font, text, x, y, color, original);
    }
}
