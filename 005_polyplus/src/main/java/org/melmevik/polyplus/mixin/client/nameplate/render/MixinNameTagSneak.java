/*
 * Hooks C_71252617.m_57999929 at its m_00180693 check and at its layout and text calls. When the
 * check passes, LegacyNameTagDeferral.defer gets the entity plus the method's x, y and z, and a
 * true answer makes the check report false. Otherwise NameTags.beginSneaking registers the entity
 * ahead of the pitch, alpha and text hooks. Those hooks use the same NameTags calls as the entity
 * renderer hook, so both paths share one layout.
 */
package org.melmevik.polyplus.mixin.client.nameplate.render;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.unmapped.C_23014920;
import net.minecraft.unmapped.C_71252617;
import net.minecraft.unmapped.C_74425583;

import org.melmevik.polyplus.client.nameplate.render.LegacyNameTagDeferral;
import org.melmevik.polyplus.client.nameplate.render.NameTags;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The nameplate drawn by {@code C_71252617.m_57999929}: it is skipped here when
 * {@link LegacyNameTagDeferral} takes it for the translucent pass, and otherwise drawn with the
 * {@link NameTags} layout.
 */
@Mixin(C_71252617.class)
public class MixinNameTagSneak {

    @WrapOperation(method = "m_57999929(Lnet/minecraft/unmapped/C_74425583;DDD)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_71252617;m_00180693(Lnet/minecraft/unmapped/C_74425583;)Z"))
    private boolean polyplus$deferNameTag(C_71252617<?> renderer, C_74425583 entity, Operation<Boolean> original,
                                          @Local(argsOnly = true, ordinal = 0) double x,
                                          @Local(argsOnly = true, ordinal = 1) double y,
                                          @Local(argsOnly = true, ordinal = 2) double z) {
        // A failed vanilla check returns false before defer is reached, so only tags that pass the
        // check are ever offered for deferral.
        if (!original.call(renderer, entity)) return false;
        // When defer returns true the tag has been taken, so the check reports false. When it
        // returns false the tag is drawn here.
        return !LegacyNameTagDeferral.defer(renderer, entity, x, y, z);
    }

    /**
     * With no ordinal, this fires before every m_23865043 call on C_96603444 in the method.
     */
    @Inject(method = "m_57999929(Lnet/minecraft/unmapped/C_74425583;DDD)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_96603444;m_23865043()Lnet/minecraft/unmapped/C_96603444;"))
    private void polyplus$beginSneakingNameTag(C_74425583 entity, double x, double y, double z, CallbackInfo ci) {
        NameTags.beginSneaking(entity);
    }

    /** Camera pitch, shared with the other nameplate renderers. */
    @ModifyArg(method = "m_57999929(Lnet/minecraft/unmapped/C_74425583;DDD)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_37925375;m_51248307(FFFF)V", ordinal = 1), index = 0)
    private float polyplus$faceCamera(float pitch) {
        return NameTags.cameraPitch(pitch);
    }

    /**
     * index 3, the fourth float of every m_01677209 call here, is swapped for
     * NameTags.backgroundAlpha, as in the entity renderer hook.
     */
    @ModifyArg(method = "m_57999929(Lnet/minecraft/unmapped/C_74425583;DDD)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_93396801;m_01677209(FFFF)Lnet/minecraft/unmapped/C_93396801;"), index = 3)
    private float polyplus$hideSneakingBackground(float alpha) {
        return NameTags.backgroundAlpha(alpha);
    }

    /**
     * With no ordinal, every m_72964882 call in this method goes to drawName. The entity renderer
     * instead sends its first text draw to drawSeeThroughName.
     */
    @WrapOperation(method = "m_57999929(Lnet/minecraft/unmapped/C_74425583;DDD)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_23014920;m_72964882(Ljava/lang/String;III)I"))
    private int polyplus$drawSneakingNameText(C_23014920 font, String text, int x, int y, int color,
            Operation<Integer> original) {
        return NameTags.drawName(font, text, x, y, color, original);
    }
}
