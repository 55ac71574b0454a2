package org.melmevik.polyplus.mixin.client.ping;

import com.llamalad7.mixinextras.injector.WrapWithCondition;

import net.minecraft.client.Minecraft;
import net.minecraft.unmapped.C_03140863;
import net.minecraft.unmapped.C_57778754;

import org.melmevik.polyplus.client.gui.WheelOverlay;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Keeps the player from turning while the ping wheel consumes the mouse movement.
 */
@Mixin(C_03140863.class)
public class MixinPingWheelMouse {

    @WrapWithCondition(
        method = "m_08357947(FJ)V",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/unmapped/C_57778754;m_74052865(FF)V"
        )
    )
    private boolean polyplus$steerWheel(C_57778754 player, float yaw, float pitch) {
        // The deltas come from fields on the client instance, not from the wrapped call's yaw and
        // pitch. When the wheel consumes them, the turn call is skipped.
        Minecraft mc = Minecraft.m_20213497();
        // The vertical delta is inverted before the wheel reads it.
        return !WheelOverlay.consumeLook(mc.f_50256989.f_95796491, -mc.f_50256989.f_78011092);
    }
}
