/*
 * At the start of every method_3192 call, all player previews are rendered offscreen through
 * PlayerPreviewOffscreen.renderAll into the render target from method_1522. Nothing is drawn when
 * the client instance or that target is null.
 */
package org.melmevik.polyplus.mixin.client;

import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_757;
import net.minecraft.class_9779;

import org.melmevik.polyplus.client.gui.preview.PlayerPreviewOffscreen;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_757.class)
public class MixinGameRenderer {

    /**
     * Injected at HEAD, so the previews are drawn before any of the original method_3192 runs.
     */
    @Inject(method = "method_3192", at = @At("HEAD"))
    private void polyplus$renderPlayerPreviews(final class_9779 deltaTracker, final boolean tick, final CallbackInfo ci) {
        final class_310 mc = class_310.method_1551();
        if (mc == null) return;
        final class_276 rt = mc.method_1522();
        if (rt == null) return;
        PlayerPreviewOffscreen.renderAll(rt);
    }
}
