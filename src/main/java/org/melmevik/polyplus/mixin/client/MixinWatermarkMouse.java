/*
 * Injects at the start of MouseHandler's method_1601 and forwards left-button press and release
 * events to ClientWatermark, cancelling the rest of the method when the watermark reports the
 * event as consumed.
 */
package org.melmevik.polyplus.mixin.client;

import net.minecraft.client.MouseHandler;

import org.lwjgl.glfw.GLFW;
import org.melmevik.polyplus.client.gui.ClientWatermark;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Left-button press/release on the watermark; cancels the vanilla handling when the watermark consumes it. */
@Mixin(MouseHandler.class)
public class MixinWatermarkMouse {
    @Inject(
        method = "method_1601",
        at = @At("HEAD"),
        cancellable = true
    )
    private void polyplus$dragWatermark(long window, int button, int action, int mods, CallbackInfo ci) {
        // Other buttons return at once, so vanilla handling always runs for them.
        if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT) return;
        boolean consumed;
        // Any action other than press or release, such as GLFW_REPEAT, counts as not consumed.
        if (action == GLFW.GLFW_PRESS) consumed = ClientWatermark.onPress();
        else if (action == GLFW.GLFW_RELEASE) consumed = ClientWatermark.onRelease();
        else consumed = false;
        if (consumed) ci.cancel();
    }
}
