/*
 * Draws the background of generic message screens as a solid fill when the main menu replacement
 * is enabled and no level is loaded. Otherwise vanilla's background is drawn unchanged.
 */
package org.melmevik.polyplus.mixin.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.GenericMessageScreen;
import net.minecraft.client.gui.screens.Screen;

import org.melmevik.polyplus.client.gui.MainMenuReplacement;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gives the generic message dialogs a dark backdrop while the main menu
 * replacement is enabled and no level is loaded.
 */
@Mixin(GenericMessageScreen.class)
public class MixinGenericMessageScreen {

    @Inject(method = "extractBackground", at = @At("HEAD"), cancellable = true)
    private void polyplus$darkJoinLeaveBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta, CallbackInfo ci) {
        if (!MainMenuReplacement.enabled() || Minecraft.getInstance().level != null) return;
        // The cast through Object exposes this instance's Screen width and height.
        Screen screen = (Screen) (Object) this;
        // The fill covers the whole screen, from the origin to the screen's width and height.
        graphics.fill(0, 0, screen.width, screen.height, 0xFF0B1013);
        // Cancelling skips vanilla's background, so only the fill shows.
        ci.cancel();
    }
}
