/*
 * Before the Compose GL host draws, renders all offscreen player previews against the client's
 * current m_17688331 target. It skips the step when either the client or that target is null.
 */
package org.melmevik.polyplus.mixin.compat.oneconfig;

import net.minecraft.client.Minecraft;
import net.minecraft.unmapped.C_06196994;

import org.melmevik.polyplus.client.gui.preview.PlayerPreviewOffscreen;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Renders the offscreen player previews at the start of each Compose GL host draw.
 */
@Mixin(targets = "org/melmevik/compose/minecraft/render/gl/GlHost", remap = false)
public class MixinGlHost {

    /**
     * At HEAD the previews are ready before the host draws; the fbo argument is not used.
     */
    @Inject(method = "draw(I)V", at = @At("HEAD"), remap = false)
    private void polyplus$renderPlayerPreviews(int fbo, CallbackInfo ci) {
        Minecraft mc = Minecraft.m_20213497();
        // Guards against a draw before the client instance exists.
        if (mc == null) return;
        C_06196994 rt = mc.m_17688331();
        if (rt != null) PlayerPreviewOffscreen.renderAll(rt);
    }
}
