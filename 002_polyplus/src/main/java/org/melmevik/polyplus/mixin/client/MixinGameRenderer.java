/*
 * Draws the offscreen player previews at the start of every GameRenderer.render call. It hands
 * them the renderer's main render target.
 */
package org.melmevik.polyplus.mixin.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;

import org.melmevik.polyplus.client.gui.preview.PlayerPreviewOffscreen;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
public class MixinGameRenderer {

    @Inject(method = "render", at = @At("HEAD"))
    private void polyplus$renderPlayerPreviews(CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        // If there is no client instance or main target, the previews are skipped for this frame
        // instead of failing.
        if (mc == null) return;
        // The cast through Object is needed because this mixin class is only a GameRenderer at
        // runtime.
        RenderTarget rt = ((GameRenderer) (Object) this).mainRenderTarget();
        if (rt == null) return;
        PlayerPreviewOffscreen.renderAll(rt);
    }
}
