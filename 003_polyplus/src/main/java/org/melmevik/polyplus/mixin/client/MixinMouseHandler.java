/*
 * Before method_1601 handles a mouse button event, the button from comp_4801 and the action are
 * passed to PauseMenuPanel.onMouseButton. The injection never cancels, so the original handling
 * proceeds unchanged.
 */
package org.melmevik.polyplus.mixin.client;

import net.minecraft.class_11910;
import net.minecraft.class_312;

import org.melmevik.polyplus.client.gui.PauseMenuPanel;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_312.class)
public class MixinMouseHandler {
    @Inject(method = "method_1601", at = @At("HEAD"))
    private void polyplus$trackButton(long handle, class_11910 info, int action, CallbackInfo ci) {
        PauseMenuPanel.onMouseButton(info.comp_4801(), action);
    }
}
