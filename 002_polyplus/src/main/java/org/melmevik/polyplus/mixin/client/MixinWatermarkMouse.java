package org.melmevik.polyplus.mixin.client;

import static org.lwjgl.glfw.GLFW.GLFW_MOUSE_BUTTON_RIGHT;
import static org.lwjgl.glfw.GLFW.GLFW_PRESS;
import static org.lwjgl.glfw.GLFW.GLFW_RELEASE;

import net.minecraft.client.MouseHandler;
import net.minecraft.client.input.MouseButtonInfo;

import org.melmevik.polyplus.client.gui.ClientWatermark;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Drags the watermark with the right mouse button; a press or release the
 * watermark claims is not passed on to the rest of the handler.
 */
@Mixin(MouseHandler.class)
public class MixinWatermarkMouse {
    @Inject(method = "onButton", at = @At("HEAD"), cancellable = true)
    private void polyplus$dragWatermark(long window, MouseButtonInfo buttonInfo, int action, CallbackInfo ci) {
        // Only the right button is considered. Every other button always reaches the handler.
        if (buttonInfo.button() != GLFW_MOUSE_BUTTON_RIGHT) {
            return;
        }
        // onPress runs only for a press and onRelease only for a release. Any other action never
        // cancels. The event is dropped only when the watermark reports it claimed it.
        if (action == GLFW_PRESS ? ClientWatermark.onPress() : action == GLFW_RELEASE && ClientWatermark.onRelease()) {
            ci.cancel();
        }
    }
}
