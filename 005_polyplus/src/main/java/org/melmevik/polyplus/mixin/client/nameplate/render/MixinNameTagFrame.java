/*
 * Wraps the entity pass of C_03140863.m_63866511 for LegacyNameTagDeferral. Collecting starts just
 * before the world renderer's m_75596854 call and stops right after it. Deferred tags are flushed
 * after the m_32240019 call for layer f_89803079. Both LegacyNameTagDeferral and NameTags get
 * their endFrame at the method's end. The begin and end calls must stay paired around the same
 * call so that tags are collected only while entities are drawn.
 */
package org.melmevik.polyplus.mixin.client.nameplate.render;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.unmapped.C_03140863;
import net.minecraft.unmapped.C_24384787;
import net.minecraft.unmapped.C_42232651;
import net.minecraft.unmapped.C_77523700;

import org.melmevik.polyplus.client.nameplate.render.LegacyNameTagDeferral;
import org.melmevik.polyplus.client.nameplate.render.NameTags;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(C_03140863.class)
public class MixinNameTagFrame {

    /**
     * With no shift, this lands just before the m_75596854 call.
     */
    @Inject(method = "m_63866511(IFJ)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_24384787;m_75596854(Lnet/minecraft/unmapped/C_42232651;Lnet/minecraft/unmapped/C_93187338;F)V"))
    private void polyplus$collectNameTags(int pass, float partialTicks, long nanoTime, CallbackInfo ci) {
        LegacyNameTagDeferral.beginEntities();
    }

    /**
     * shift AFTER places this right after the same call, which closes the window opened above.
     */
    @Inject(method = "m_63866511(IFJ)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_24384787;m_75596854(Lnet/minecraft/unmapped/C_42232651;Lnet/minecraft/unmapped/C_93187338;F)V", shift = At.Shift.AFTER))
    private void polyplus$stopCollectingNameTags(int pass, float partialTicks, long nanoTime, CallbackInfo ci) {
        LegacyNameTagDeferral.endEntities();
    }

    // Deferred name tags are drawn once the translucent layer is done.
    @WrapOperation(method = "m_63866511(IFJ)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_24384787;m_32240019(Lnet/minecraft/unmapped/C_77523700;DILnet/minecraft/unmapped/C_42232651;)I"))
    private int polyplus$drawNameTagsAfterTranslucent(C_24384787 worldRenderer, C_77523700 layer, double tickDelta,
                                                      int renderView, C_42232651 camera, Operation<Integer> original) {
        // The layer is always drawn first and its return value is kept, so the flush runs after
        // it.
        int drawn = original.call(worldRenderer, layer, tickDelta, renderView, camera);
        // Only f_89803079 triggers a flush, and every other layer passes straight through.
        // tickDelta is narrowed from double to float for flush.
        if (layer == C_77523700.f_89803079) LegacyNameTagDeferral.flush((float) tickDelta);
        return drawn;
    }

    @Inject(method = "m_63866511(IFJ)V", at = @At("TAIL"))
    private void polyplus$endNameTagFrame(int pass, float partialTicks, long nanoTime, CallbackInfo ci) {
        // LegacyNameTagDeferral ends its frame before NameTags does. TAIL runs only on the
        // method's normal end, so a frame that throws skips both.
        LegacyNameTagDeferral.endFrame();
        NameTags.endFrame();
    }
}
