/*
 * Routes mouse look, scroll and button input to WheelOverlay before MouseHandler handles it; each
 * of the three hooks cancels the vanilla method only when the overlay reports it consumed the
 * input.
 */
package org.melmevik.polyplus.mixin.client.ping;

import net.minecraft.client.MouseHandler;
import net.minecraft.client.input.MouseButtonInfo;

import org.melmevik.polyplus.client.gui.WheelOverlay;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
public class MixinPingWheelMouse {
    /**
     * Shadowed together with the next field so the look hook can pass both to the overlay and
     * clear them.
     */
    @Shadow private double field_1789;
    @Shadow private double field_1787;

    // while the wheel takes the mouse movement, the camera doesn't turn and the movement is dropped
    @Inject(method = "method_1606", at = @At("HEAD"), cancellable = true)
    private void polyplus$steerWheel(double movementTime, CallbackInfo ci) {
        // When consumeLook returns false, both fields stay untouched and vanilla handling
        // proceeds.
        if (!WheelOverlay.consumeLook(field_1789, field_1787)) return;

        // Both fields are cleared before cancelling, so the movement already given to the overlay
        // is not left in them.
        field_1789 = 0;
        field_1787 = 0;
        ci.cancel();
    }

    @Inject(method = "method_1598", at = @At("HEAD"), cancellable = true)
    private void polyplus$scrollWheel(long window, double xOffset, double yOffset, CallbackInfo ci) {
        // Only yOffset reaches the overlay; xOffset is ignored.
        if (WheelOverlay.consumeScroll(yOffset)) ci.cancel();
    }

    @Inject(method = "method_1601", at = @At("HEAD"), cancellable = true)
    private void polyplus$clickWheel(long window, MouseButtonInfo button, int action, CallbackInfo ci) {
        // The flag is true only for action 1, which is GLFW_PRESS; releases and any other action
        // arrive as false.
        if (WheelOverlay.consumeButton(button.comp_4801(), action == 1)) {
            ci.cancel();
        }
    }
}
