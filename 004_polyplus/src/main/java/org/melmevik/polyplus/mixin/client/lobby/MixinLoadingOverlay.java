package org.melmevik.polyplus.mixin.client.lobby;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.class_156;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4011;
import net.minecraft.class_425;
import net.minecraft.class_437;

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

/**
 * Lets the startup overlay draw the loading overlay: the initial load when it is branded, and
 * reloads it owns.
 */
@Mixin(value = class_425.class, priority = 1500)
public class MixinLoadingOverlay {
    @Shadow
    @Final
    private class_310 field_18217;
    @Shadow
    @Final
    private class_4011 field_17767;
    @Shadow
    @Final
    private boolean field_18219;
    @Shadow
    private long field_17771;
    @Shadow
    @Final
    private Consumer<Optional<Throwable>> field_18218;

    /** Whether the startup overlay draws this load. */
    @Unique
    private boolean branded;
    /** Non-null only on a reload overlay the startup overlay owns, which then draws the reload frames. */
    @Unique
    private StartupOverlay.ReloadState reloadState;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void polyplus$claimInitialLoad(CallbackInfo ci) {
        // This passes a method reference that checks method_18787 when called, not a value taken
        // now.
        LobbyScene.noteReload(this.field_17767::method_18787);
        // Runs at the constructor's return, so the shadowed final fields are already assigned.
        this.branded = StartupOverlay.begin(this.field_18219, this.field_18217.method_53466());
        // A branded load never gets a reloadState, so at most one of the two paths is taken.
        if (!this.branded && StartupOverlay.ownsReload(this.field_18219)) {
            this.reloadState = new StartupOverlay.ReloadState();
        }
    }

    /**
     * Draws an owned reload through the startup overlay, closing this overlay once it reports done.
     */
    @WrapMethod(method = "method_25394")
    private void polyplus$drawReload(class_332 graphics, int mouseX, int mouseY, float partialTick, Operation<Void> original) {
        // Loads without an owned reload draw as vanilla; for branded loads, that still reaches the
        // HEAD hook below.
        if (this.reloadState == null) {
            original.call(graphics, mouseX, mouseY, partialTick);
            return;
        }
        // Finishing first lets the fade-out start in the same frame the reload completes.
        this.polyplus$finishReload(graphics.method_51421(), graphics.method_51443());
        // field_17771 > -1 tells the overlay that the fade-out has started.
        boolean finished = StartupOverlay.reloadFrame(this.field_18217, graphics, partialTick,
            this.reloadState, this.field_17767.method_18229(), this.field_17771 > -1L);
        // The overlay is closed only when the startup overlay reports done.
        if (finished) this.polyplus$close();
    }

    @Inject(method = "method_25394", at = @At("HEAD"), cancellable = true)
    private void polyplus$drawStartup(class_332 graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        // Unbranded loads draw as vanilla.
        if (!this.branded) return;
        // Only the plain graphics class is drawn over; any subclass gives the load back for good.
        boolean visible = graphics.getClass() == class_332.class;
        if (!visible) {
            this.branded = false;
            StartupOverlay.abandon(this.field_17767.method_18364());
            return;
        }
        // Vanilla drawing is stopped only after the graphics check passes.
        ci.cancel();
        this.polyplus$finishReload(graphics.method_51421(), graphics.method_51443());
        StartupOverlay.frame(this.field_18217, graphics, partialTick,
            this.field_17767.method_18229(), this.field_17771 > -1L);
    }

    /**
     * Once the reload is done, runs its completion, reports the result, starts the fade-out and
     * re-inits the current screen at the given size.
     */
    @Unique
    private void polyplus$finishReload(int screenWidth, int screenHeight) {
        // -1 in field_17771 means not yet finished. Once this runs, field_17771 holds a time, so
        // the body runs at most once per load.
        if (this.field_17771 != -1L || !this.field_17767.method_18787()) return;
        // A throwing completion is reported as the result instead of escaping the draw call.
        try {
            this.field_17767.method_18849();
            this.field_18218.accept(Optional.empty());
        } catch (Throwable throwable) {
            this.field_18218.accept(Optional.of(throwable));
        }
        // The time is set even after a failure, so the fade-out still starts.
        this.field_17771 = class_156.method_658();
        class_437 screen = ClientPlatform.INSTANCE.currentScreen();
        // With no current screen there is nothing to re-init.
        if (screen != null) screen.method_25423(this.field_18217, screenWidth, screenHeight);
    }

    @Unique
    private void polyplus$close() {
        // Clears only while this overlay is still the current one, leaving any newer overlay in
        // place.
        if (this.field_18217.method_18506() == (Object) this) this.field_18217.method_18502(null);
    }
}
