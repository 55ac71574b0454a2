/*
 * Lets the ping wheel swallow one key press before the game handles it. When
 * WheelOverlay.consumeEscape reports that it took the key, the event is cancelled.
 */
package org.melmevik.polyplus.mixin.client.ping;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.input.KeyEvent;

import org.melmevik.polyplus.client.gui.WheelOverlay;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KeyboardHandler.class)
public class MixinPingWheelKeys {
    @Inject(
        method = "keyPress",
        at = @At("HEAD"),
        cancellable = true
    )
    private void polyplus$escapeWheel(long window, int action, KeyEvent event, CallbackInfo ci) {
        // Escape pressed while the wheel is open closes the wheel instead
        if (action == 1 && event.key() == 41 && WheelOverlay.consumeEscape()) {
            // Cancelling at HEAD skips all of keyPress for this event. consumeEscape is checked
            // last, so it is only called for a matching key with action 1 (a press); releases and
            // other keys pass through untouched.
            ci.cancel();
        }
    }
}
