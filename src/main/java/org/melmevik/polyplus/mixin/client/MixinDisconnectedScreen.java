/*
 * Adds up to two 200-wide buttons to layout field_44552 when method_25426 reaches its method_29043
 * call. One is a session-refresh button built from the prompt returned by
 * SessionRefresh.createPrompt. The other is a "Rejoin world" button shown when
 * P2PSessionManager.canRejoin allows it.
 */
package org.melmevik.polyplus.mixin.client;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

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

@Mixin(DisconnectedScreen.class)
public abstract class MixinDisconnectedScreen extends Screen {

    @Shadow
    @Final
    private LinearLayout field_44552;

    /**
     * Set after the first createPrompt call so the prompt is resolved once per screen instance,
     * even if it was null.
     */
    @Unique
    private boolean polyplus$promptResolved;

    @Unique
    private SessionRefreshPrompt polyplus$prompt;

    private MixinDisconnectedScreen(final Component title) {
        super(title);
    }

    @Inject(method = "method_25426", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_310;method_29043()Z"))
    private void polyplus$addRefreshSessionButton(final CallbackInfo ci) {
        // Later runs of method_25426 reuse the stored prompt instead of creating a new one.
        if (!this.polyplus$promptResolved) {
            this.polyplus$promptResolved = true;
            this.polyplus$prompt = SessionRefresh.createPrompt();
        }
        final SessionRefreshPrompt prompt = this.polyplus$prompt;
        // No prompt means no refresh button on this screen.
        if (prompt == null) {
            return;
        }

        final Button button = Button.method_46430(prompt.label(), pressed -> prompt.onPress())
            .method_46432(200)
            .method_46431();

        this.field_44552.method_52736(button);
        // The prompt receives both the button and this screen once the button is in the layout.
        prompt.attach(button, this);
    }

    @Inject(method = "method_25426", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_310;method_29043()Z"))
    private void polyplus$addRejoinButton(final CallbackInfo ci) {
        // Checked on every method_25426 run, unlike the cached refresh prompt.
        if (!P2PSessionManager.canRejoin()) {
            return;
        }
        this.field_44552.method_52736(Button.method_46430(Component.method_43470("Rejoin world"),
            pressed -> P2PSessionManager.rejoin()).method_46432(200).method_46431());
    }
}
