/*
 * Mixin that injects at the head of method_1601 so PauseMenuPanel receives each button and action
 * before the handler's own code runs.
 */
package org.melmevik.polyplus.mixin.client;

import net.minecraft.client.MouseHandler;

import org.melmevik.polyplus.client.gui.PauseMenuPanel;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Forwards raw mouse button events to the pause menu panel.
 */
@Mixin(MouseHandler.class)
public class MixinMouseHandler {
    /**
     * ci is never cancelled, so the original method still runs; window and mods are dropped.
     */
    @Inject(method = "method_1601", at = @At("HEAD"))
    private void polyplus$trackButton(long window, int button, int action, int mods, CallbackInfo ci) {
        PauseMenuPanel.onMouseButton(button, action);
    }
}
