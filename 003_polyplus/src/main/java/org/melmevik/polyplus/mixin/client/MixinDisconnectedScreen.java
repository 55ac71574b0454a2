package org.melmevik.polyplus.mixin.client;

import net.minecraft.class_2561;
import net.minecraft.class_4185;
import net.minecraft.class_419;
import net.minecraft.class_437;
import net.minecraft.class_8667;

import org.melmevik.polyplus.client.launcher.SessionRefresh;
import org.melmevik.polyplus.client.launcher.SessionRefreshPrompt;
import org.melmevik.polyplus.client.network.p2p.P2PSessionManager;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds a session refresh button and, when possible, a rejoin button to the disconnected screen's
 * layout.
 */
@Mixin(class_419.class)
public abstract class MixinDisconnectedScreen extends class_437 {

    @Shadow
    @Final
    private class_8667 field_44552;

    @Unique
    private boolean polyplus$promptResolved;

    @Unique
    private SessionRefreshPrompt polyplus$prompt;

    private MixinDisconnectedScreen(final class_2561 title) {
        super(title);
    }

    @Inject(method = "method_25426", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_310;method_29043()Z"))
    private void polyplus$addRefreshSessionButton(final CallbackInfo ci) {
        // The flag ensures createPrompt runs once per screen even if method_25426 runs again. A
        // null result is remembered as well.
        if (!this.polyplus$promptResolved) {
            this.polyplus$promptResolved = true;
            this.polyplus$prompt = SessionRefresh.createPrompt();
        }
        final SessionRefreshPrompt prompt = this.polyplus$prompt;
        // A null prompt means no refresh button is added.
        if (prompt == null) {
            return;
        }

        final class_4185 button = class_4185.method_46430(prompt.label(), pressed -> prompt.onPress())
            .method_46432(200)
            .method_46431();

        this.field_44552.method_52736(button);
        // Called on every method_25426 run with the newly built button.
        prompt.attach(button, this);
    }

    @Inject(method = "method_25426", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_310;method_29043()Z"))
    private void polyplus$addRejoinButton(final CallbackInfo ci) {
        // Checked each time the screen is built; no button is shown while canRejoin is false.
        if (!P2PSessionManager.canRejoin()) {
            return;
        }
        this.field_44552.method_52736(class_4185.method_46430(class_2561.method_43470("Rejoin world"),
            pressed -> P2PSessionManager.rejoin()).method_46432(200).method_46431());
    }
}
