/*
 * Wraps the render method m_91367739 of C_71252617 so PauseAvatar can change an entity before
 * drawing and restore it afterward. It also lets PauseAvatar replace the float results of
 * m_09836634 and m_98863281. For player models, it calls m_33570678 on the extra root from
 * PlayerModelRootAccess right after m_42818616 returns within the render.
 */
package org.melmevik.polyplus.mixin.client.cosmetics;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.unmapped.C_06682593;
import net.minecraft.unmapped.C_36076665;
import net.minecraft.unmapped.C_71252617;
import net.minecraft.unmapped.C_74425583;

import org.melmevik.polyplus.client.cosmetics.access.PlayerModelRootAccess;
import org.melmevik.polyplus.client.gui.pausescreen.PauseAvatar;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks the living entity render for the pause-screen avatar ({@link PauseAvatar}) and the emote root.
 */
@Mixin(C_71252617.class)
public abstract class MixinLivingEntityRenderer {
    /**
     * The model this renderer draws. It is read only to test whether it is a player model that
     * owns the extra root.
     */
    @Shadow
    protected C_36076665 f_16171538;

    @WrapMethod(method = "m_91367739(Lnet/minecraft/unmapped/C_74425583;DDDFF)V")
    private void polyplus$posePauseAvatar(C_74425583 entity, double x, double y, double z, float yaw,
                                          float tickDelta, Operation<Void> original) {
        // A null result means there is nothing to restore; otherwise the same array is handed back
        // to endLegacy.
        float[] kept = PauseAvatar.beginLegacy(entity);
        try {
            original.call(entity, x, y, z, yaw, tickDelta);
        } finally {
            if (kept != null) PauseAvatar.endLegacy(entity, kept);
        }
    }

    /** Lets the pause-screen avatar supply its own age value. */
    @ModifyReturnValue(method = "m_09836634", at = @At("RETURN"))
    private float polyplus$breathePauseAvatar(float original, C_74425583 entity) {
        // The entity parameter is the target method's own argument, captured after the return
        // value, so PauseAvatar can decide per entity whether to replace the value.
        return PauseAvatar.legacyAge(entity, original);
    }

    /** Lets the pause-screen avatar fade the attack swing. */
    @ModifyReturnValue(method = "m_98863281", at = @At("RETURN"))
    private float polyplus$settleAttack(float original, C_74425583 entity) {
        return PauseAvatar.legacyFade(entity, original);
    }

    /** Applies the emote root of player models once the pose has been set up. */
    @Inject(
            method = "m_91367739(Lnet/minecraft/unmapped/C_74425583;DDDFF)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/unmapped/C_36076665;m_42818616(FFFFFFLnet/minecraft/unmapped/C_42232651;)V",
                    shift = At.Shift.AFTER)
    )
    private void polyplus$applyEmoteRoot(C_74425583 entity, double x, double y, double z, float yaw,
                                         float tickDelta, CallbackInfo ci) {
        // Only player models have the extra root. The cast through Object lets instanceof test the
        // runtime class against C_06682593, even though the field is declared as C_36076665.
        // Shift.AFTER places this after the m_42818616 call, so the pose is already set; the
        // argument 1/16 is 0.0625.
        if ((Object) f_16171538 instanceof C_06682593) {
            ((PlayerModelRootAccess) f_16171538).polyplus$root().m_33570678(1.0F / 16.0F);
        }
    }
}
