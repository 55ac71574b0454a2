package org.melmevik.polyplus.mixin.client.ping;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.input.KeyEvent;

import org.lwjgl.glfw.GLFW;
import org.melmevik.polyplus.client.gui.WheelOverlay;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KeyboardHandler.class)
public class MixinPingWheelKeys {
    // an escape press is swallowed when the wheel consumes it
    @Inject(method = "method_1466", at = @At("HEAD"), cancellable = true)
    private void polyplus$escapeWheel(
        long window,
        int action,
        KeyEvent event,
        CallbackInfo ci
    ) {
        // Releases and repeats (any action other than a press) always pass through, so only the initial
        // press of escape can reach the wheel.
        if (action != GLFW.GLFW_PRESS) return;
        if (event.comp_4795() != GLFW.GLFW_KEY_ESCAPE) return;
        // A false return leaves the press to the normal handling.
        if (WheelOverlay.consumeEscape()) ci.cancel();
    }
}
