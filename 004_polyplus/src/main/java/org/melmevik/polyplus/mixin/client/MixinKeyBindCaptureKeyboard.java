/*
 * Injects at the return of LWJGL's Keyboard.next. Only when that call really read an event does it
 * pass the event's key code and pressed state to KeyBindsPlatform.consumeKey.
 */
package org.melmevik.polyplus.mixin.client;

import org.lwjgl.input.Keyboard;
import org.melmevik.polyplus.client.gui.screens.settings.KeyBindsPlatform;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Offers each keyboard event to keybind capture first; an event it consumes is skipped.
 */
@Mixin(value = Keyboard.class, remap = false)
public class MixinKeyBindCaptureKeyboard {

    @Inject(method = "next", at = @At("RETURN"), cancellable = true)
    private static void polyplus$captureKey(CallbackInfoReturnable<Boolean> cir) {
        if (cir.getReturnValue() && KeyBindsPlatform.consumeKey(Keyboard.getEventKey(), Keyboard.getEventKeyState())) {
            // Calling next again re-enters this hook, so a run of consumed events is skipped in
            // turn. The result becomes false once the queue is empty.
            cir.setReturnValue(Keyboard.next());
        }
    }
}
