package org.melmevik.polyplus.mixin.client.ping;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.WrapWithCondition;

import net.minecraft.client.Minecraft;

import org.melmevik.oneconfig.internal.legacy.KeyCodes;
import org.melmevik.polyplus.client.gui.WheelOverlay;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Lets the ping wheel take escape, mouse clicks and scrolling before the tick's input handling does.
 */
@Mixin(Minecraft.class)
public class MixinPingWheelKeys {

    /**
     * This flag links the two wraps below. It is set when the wheel takes a click and cleared by
     * the next key-tick call.
     */
    @Unique
    private boolean polyplus$swallowClick;

    /** Skips the escape action when the wheel consumed it. */
    @WrapWithCondition(
        method = "m_67975642",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/Minecraft;m_57085983()V"
        )
    )
    private boolean polyplus$escapeWheel(Minecraft minecraft) {
        // The escape action is skipped only when consumeEscape() returns true.
        return !WheelOverlay.consumeEscape();
    }

    /** Hands mouse clicks to the wheel first; a click it takes doesn't reach the key binding. */
    @WrapWithCondition(
        method = "m_67975642",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/unmapped/C_23708450;m_57566831(IZ)V",
            ordinal = 0
        )
    )
    private boolean polyplus$clickWheel(int keyCode, boolean pressed) {
        // Mouse buttons arrive as legacy key codes offset by -100.
        if (!WheelOverlay.consumeButton(KeyCodes.mouseFromLegacy(keyCode + 100), pressed)) return true;
        // Only the first key-state call (ordinal 0) is wrapped, so it pairs with the first
        // key-tick call wrapped below.
        polyplus$swallowClick = true;
        return false;
    }

    /** Drops the key tick that follows a click the wheel took. */
    @WrapWithCondition(
        method = "m_67975642",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/unmapped/C_23708450;m_48437315(I)V",
            ordinal = 0
        )
    )
    private boolean polyplus$swallowWheelClick(int keyCode) {
        // The flag stays set until this call is reached, so it drops exactly one later tick,
        // whichever one comes next.
        if (!polyplus$swallowClick) return true;
        polyplus$swallowClick = false;
        return false;
    }

    /** Zeroes a scroll the wheel consumed. */
    @ModifyExpressionValue(
        method = "m_67975642",
        at = @At(
            value = "INVOKE",
            target = "Lorg/lwjgl/input/Mouse;getEventDWheel()I",
            remap = false
        )
    )
    private int polyplus$scrollWheel(int dwheel) {
        // A zero delta never reaches the wheel. Example: -120 passes -1 to consumeScroll, and if
        // the wheel takes it the result is 0.
        return dwheel != 0 && WheelOverlay.consumeScroll(Math.signum(dwheel)) ? 0 : dwheel;
    }
}
