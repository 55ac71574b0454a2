package org.melmevik.polyplus.mixin.client.lobby;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.LoadingOverlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.packs.resources.ReloadInstance;

import org.melmevik.polyplus.client.lobby.LobbyScene;
import org.melmevik.polyplus.client.lobby.StartupOverlay;
import org.melmevik.polyplus.client.utils.ClientPlatform;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/// Polyplus: the loading overlay is drawn by the startup overlay, either as the
/// branded startup screen or as the owned reload screen.
@Mixin(value = LoadingOverlay.class, priority = 1500)
public class MixinLoadingOverlay {
    /// The startup overlay draws this overlay's frames in place of vanilla.
    @Unique
    private boolean polyplus$branded;

    /// Reload drawing state, present only when the startup overlay owns this
    /// reload; null leaves vanilla rendering in place.
    @Unique
    private StartupOverlay.ReloadState polyplus$reloadState;

    @Shadow
    @Final
    private Minecraft minecraft;
    @Shadow
    @Final
    private ReloadInstance reload;
    @Shadow
    @Final
    private boolean fadeIn;
    @Shadow
    private long fadeOutStart;
    @Shadow
    @Final
    private Consumer<Optional<Throwable>> onFinish;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void polyplus$claimInitialLoad(CallbackInfo ci) {
        // This runs for every loading overlay, branded or not, so the lobby scene can poll whether
        // this reload is done.
        LobbyScene.noteReload(reload::isDone);
        polyplus$branded = StartupOverlay.begin(fadeIn, minecraft.isGameLoadFinished());
        // A reload state is made only when branding was not claimed, so at most one of the two
        // drawing paths runs.
        if (!polyplus$branded && StartupOverlay.ownsReload(fadeIn)) {
            polyplus$reloadState = new StartupOverlay.ReloadState();
        }
    }

    /// For an owned reload, vanilla's completion handling is done here and the
    /// frame is drawn by the startup overlay, which also decides when to close.
    @WrapMethod(method = "extractRenderState")
    private void polyplus$drawReload(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks, Operation<Void> original) {
        if (polyplus$reloadState == null) {
            original.call(graphics, mouseX, mouseY, partialTicks);
            return;
        }

        // Completion is handled before drawing, so the frame that sees the finished reload already
        // has fadeOutStart set.
        polyplus$finishReload(graphics.guiWidth(), graphics.guiHeight());
        // fadeOutStart above -1 means the fade-out has begun; a true result closes this overlay.
        if (StartupOverlay.reloadFrame(minecraft, graphics, partialTicks, polyplus$reloadState, reload.getActualProgress(), fadeOutStart > -1L)) {
            polyplus$close();
        }
    }

    /// The branded startup screen replaces vanilla's frame; if a frame arrives
    /// through a different extractor type, the branding is abandoned.
    @Inject(method = "extractRenderState", at = @At("HEAD"), cancellable = true)
    private void polyplus$drawStartup(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks, CallbackInfo ci) {
        if (!polyplus$branded) return;

        // Only the plain extractor class counts as a full frame; subclasses do not.
        boolean full = ((Object) graphics).getClass() == GuiGraphicsExtractor.class;
        // Branding ends for good because the flag is never set again; the startup overlay is told
        // whether the reload had finished.
        if (!full) {
            polyplus$branded = false;
            StartupOverlay.abandon(reload.done());
            return;
        }

        ci.cancel();

        StartupOverlay.frame(minecraft, graphics, partialTicks, reload.getActualProgress(), fadeOutStart > -1L);
    }

    @Unique
    private void polyplus$finishReload(int guiWidth, int guiHeight) {
        // A value of -1 means completion has not been handled yet; this guard makes onFinish run
        // only once.
        if (fadeOutStart != -1L) return;
        if (!reload.isDone()) return;

        try {
            // A reload failure is handed to onFinish rather than thrown out of the frame.
            reload.checkExceptions();
            onFinish.accept(Optional.empty());
        } catch (Throwable throwable) {
            onFinish.accept(Optional.of(throwable));
        }

        // Setting fadeOutStart both starts the fade-out and stops this method from running again.
        fadeOutStart = System.currentTimeMillis();
        Screen nextScreen = ClientPlatform.INSTANCE.currentScreen();
        if (nextScreen != null) {
            // The current screen is laid out at the GUI size of this frame.
            nextScreen.init(guiWidth, guiHeight);
        }
    }

    @Unique
    private void polyplus$close() {
        // The overlay is cleared only while this instance is still the active one, so a newer
        // overlay is left in place.
        if (minecraft.gui.overlay() == (Object) this) minecraft.gui.setOverlay(null);
    }
}
