/*
 * Mixin that adds three scale factors, each defaulting to 1, to every C_94760802, with getters and
 * a setter from ModelPartScaleAccess. Inside m_71968273, the m_52628043 call with the part's list
 * id and each recursive child m_71968273 call are wrapped. When scaled, each wrapped call is
 * preceded by C_37925375.m_55305366 and m_77345436 with the three factors, and followed by
 * m_23590488. m_33570678 gets the same m_77345436 call at its tail. At the default of 1, 1, 1,
 * every hook passes straight through.
 */
package org.melmevik.polyplus.mixin.client.cosmetics;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.unmapped.C_37925375;
import net.minecraft.unmapped.C_94760802;

import org.melmevik.polyplus.client.cosmetics.access.ModelPartScaleAccess;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Per-axis scale for a model part. When any axis differs from 1, the part's display list and its children are
 * drawn under the scale, and the scale is also appended to the part's transform in {@code m_33570678}.
 */
@Mixin(C_94760802.class)
public class MixinModelPartScale implements ModelPartScaleAccess {
    /**
     * Exact float comparison in polyplus$scaled means any value other than exactly 1, such as
     * 1.0001, turns scaling on.
     */
    @Unique private float polyplus$scaleX = 1.0f;
    @Unique private float polyplus$scaleY = 1.0f;
    @Unique private float polyplus$scaleZ = 1.0f;

    @Override
    public float polyplus$scaleX() {
        return this.polyplus$scaleX;
    }

    @Override
    public float polyplus$scaleY() {
        return this.polyplus$scaleY;
    }

    @Override
    public float polyplus$scaleZ() {
        return this.polyplus$scaleZ;
    }

    /**
     * Sets all axes together; passing 1, 1, 1 makes every hook pass straight through again.
     */
    @Override
    public void polyplus$setScale(float x, float y, float z) {
        this.polyplus$scaleX = x;
        this.polyplus$scaleY = y;
        this.polyplus$scaleZ = z;
    }

    @Unique
    private boolean polyplus$scaled() {
        return this.polyplus$scaleX != 1.0f || this.polyplus$scaleY != 1.0f || this.polyplus$scaleZ != 1.0f;
    }

    @WrapOperation(
            method = "m_71968273",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_37925375;m_52628043(I)V"))
    private void polyplus$scaleBoxes(int list, Operation<Void> original) {
        // The unscaled path adds no extra C_37925375 calls, so parts that were never scaled render
        // exactly as vanilla.
        if (!this.polyplus$scaled()) {
            original.call(list);
            return;
        }

        C_37925375.m_55305366();
        C_37925375.m_77345436(this.polyplus$scaleX, this.polyplus$scaleY, this.polyplus$scaleZ);
        original.call(list);
        C_37925375.m_23590488();
    }

    /**
     * Children are wrapped separately from the list call, so each child call gets its own
     * surrounding pair of calls with this part's factors.
     */
    @WrapOperation(
            method = "m_71968273",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_94760802;m_71968273(F)V"))
    private void polyplus$scaleChildren(C_94760802 part, float scale, Operation<Void> original) {
        if (!this.polyplus$scaled()) {
            original.call(part, scale);
            return;
        }

        C_37925375.m_55305366();
        C_37925375.m_77345436(this.polyplus$scaleX, this.polyplus$scaleY, this.polyplus$scaleZ);
        original.call(part, scale);
        C_37925375.m_23590488();
    }

    /**
     * Unlike the render wraps, this m_77345436 call has no following m_23590488 in this method, so
     * it stays applied when m_33570678 returns to its caller.
     */
    @Inject(method = "m_33570678", at = @At("TAIL"))
    private void polyplus$scaleTransform(float scale, CallbackInfo callbackInfo) {
        if (this.polyplus$scaled()) {
            C_37925375.m_77345436(this.polyplus$scaleX, this.polyplus$scaleY, this.polyplus$scaleZ);
        }
    }
}
