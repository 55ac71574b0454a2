package org.melmevik.polyplus.mixin.client;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.client.Minecraft;
import com.mojang.blaze3d.platform.GlStateManager;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

import org.melmevik.polyplus.client.gui.MainMenuReplacement;
import org.melmevik.polyplus.client.gui.VanillaMenuButton;
import org.melmevik.polyplus.mixin.client.access.LegacyScreenAccessor;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(TitleScreen.class)
public class MixinTitleScreen {

    // Runs vanilla's init, then either opens the replacement main menu or adds the legacy menu buttons to the vanilla screen
    @WrapMethod(method = "m_41805697")
    private void polyplus$replaceMainMenu(Operation<Void> original) {
        // Vanilla's init runs first, so the legacy buttons are appended after vanilla's own
        // buttons.
        original.call();
        // Only the instance that is the current screen (f_70816363) is changed. The (Object) cast
        // lets the mixin class be compared with that field's type.
        if (Minecraft.m_20213497().f_70816363 != (Object) this) return;
        // alreadyOpen() keeps open() from running twice; when the replacement is already open, the
        // legacy buttons are added instead.
        if (MainMenuReplacement.replacesTitleScreen() && !MainMenuReplacement.alreadyOpen()) {
            MainMenuReplacement.open();
            return;
        }
        ((LegacyScreenAccessor) this).polyplus$buttons().addAll(VanillaMenuButton.legacyButtons(((Screen) (Object) this).f_05230747));
    }

    // Clear the color buffer (GL_COLOR_BUFFER_BIT) right after the render target call in the background render
    @Inject(method = "m_31936294", at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_06196994;m_15841644()V", shift = At.Shift.AFTER))
    private void polyplus$clearDefaultFramebuffer(int mouseX, int mouseY, float partialTicks, CallbackInfo ci) {
        GlStateManager.m_10221654(256);
    }

    // Skip vanilla's handling when the pressed button is one of the injected legacy buttons
    @Inject(method = "m_30778170", at = @At("HEAD"), cancellable = true)
    private void polyplus$openPolyPlusMenu(Button button, CallbackInfo ci) {
        // Cancelling at HEAD means vanilla never handles a press that onLegacyButton reports for
        // the button's f_92999450.
        if (VanillaMenuButton.onLegacyButton(button.f_92999450)) ci.cancel();
    }
}
