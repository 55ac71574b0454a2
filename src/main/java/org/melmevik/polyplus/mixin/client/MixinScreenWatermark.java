package org.melmevik.polyplus.mixin.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

import org.melmevik.polyplus.client.gui.ClientWatermark;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Draws the client watermark over every screen. */
@Mixin(Screen.class)
public class MixinScreenWatermark {
    /** TAIL of the extractRenderStateWithTooltipAndSubtitles wrapper: everything else on the screen is already down. */
    @Inject(method = "extractRenderStateWithTooltipAndSubtitles", at = @At("TAIL"))
    private void polyplus$drawWatermark(GuiGraphicsExtractor guiGraphics, int i, int j, float f, CallbackInfo ci) {
        // The cast goes through Object because the mixin class is not a Screen subtype at compile
        // time. At runtime this is the Screen being drawn.
        ClientWatermark.render(guiGraphics, (Screen) (Object) this);
    }
}
