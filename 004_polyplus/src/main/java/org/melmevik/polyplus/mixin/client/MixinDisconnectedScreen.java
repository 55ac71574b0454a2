/*
 * Adds up to two buttons under the disconnect message. One is driven by a SessionRefreshPrompt,
 * and the other is a "Rejoin world" button shown when P2PSessionManager.canRejoin() allows it.
 * Each button has its own click hook. Both are added at the tail of m_41805697, and the prompt is
 * created on the first run only and then reused on later runs.
 */
package org.melmevik.polyplus.mixin.client;

import net.minecraft.unmapped.C_19869088;
import net.minecraft.unmapped.C_85125467;
import net.minecraft.unmapped.C_85740840;

import org.melmevik.polyplus.client.launcher.SessionRefresh;
import org.melmevik.polyplus.client.launcher.SessionRefreshPrompt;
import org.melmevik.polyplus.client.network.p2p.P2PSessionManager;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(C_19869088.class)
public abstract class MixinDisconnectedScreen extends C_85740840 {

    @Unique
    private static final int POLYPLUS_REFRESH_BUTTON_ID = 1347179859;

    @Unique
    private static final int POLYPLUS_REJOIN_BUTTON_ID = 1347179860;

    @Shadow
    private int f_49089778;

    /**
     * Set on the first m_41805697 run, so createPrompt is called once per screen even when it
     * returns null.
     */
    @Unique
    private boolean polyplus$promptResolved;

    @Unique
    private SessionRefreshPrompt polyplus$prompt;

    @Inject(method = "m_41805697", at = @At("TAIL"))
    private void polyplus$addRefreshSessionButton(CallbackInfo ci) {
        if (!this.polyplus$promptResolved) {
            this.polyplus$promptResolved = true;
            this.polyplus$prompt = SessionRefresh.createPrompt();
        }
        SessionRefreshPrompt prompt = this.polyplus$prompt;
        if (prompt == null) return;

        // The first row below the message is half the screen height, plus half of f_49089778, plus
        // f_11884601.f_30706543, plus 24. For example, with 240, 40 and 9 this gives 120 + 20 + 9
        // + 24 = 173.
        int y = this.f_07021018 / 2 + this.f_49089778 / 2 + this.f_11884601.f_30706543 + 24;
        C_85125467 button = new C_85125467(
                POLYPLUS_REFRESH_BUTTON_ID,
                this.f_05230747 / 2 - 100,
                y,
                prompt.label().m_30058393()
        );
        this.f_78519977.add(button);
        // The prompt is handed the button and this screen only after the button is already in
        // f_78519977.
        prompt.attach(button, this);
    }

    @Inject(method = "m_41805697", at = @At("TAIL"))
    private void polyplus$addRejoinButton(CallbackInfo ci) {
        if (!P2PSessionManager.canRejoin()) return;
        // A second 24-pixel row is used when a prompt exists. This reads polyplus$prompt as set by
        // the refresh-button hook, so the result depends on that hook running first at the same
        // TAIL.
        int rows = this.polyplus$prompt == null ? 1 : 2;
        int y = this.f_07021018 / 2 + this.f_49089778 / 2 + this.f_11884601.f_30706543 + 24 * rows;
        this.f_78519977.add(new C_85125467(
                POLYPLUS_REJOIN_BUTTON_ID,
                this.f_05230747 / 2 - 100,
                y,
                "Rejoin world"
        ));
    }

    @Inject(method = "m_30778170", at = @At("HEAD"), cancellable = true)
    private void polyplus$pressRejoinButton(C_85125467 button, CallbackInfo ci) {
        // Only the rejoin id is consumed, and all other buttons still reach the base handler.
        if (button.f_92999450 == POLYPLUS_REJOIN_BUTTON_ID) {
            P2PSessionManager.rejoin();
            ci.cancel();
        }
    }

    @Inject(method = "m_30778170", at = @At("HEAD"), cancellable = true)
    private void polyplus$pressRefreshSessionButton(C_85125467 button, CallbackInfo ci) {
        // A press with the refresh id is left to the base handler when no prompt was created.
        if (button.f_92999450 != POLYPLUS_REFRESH_BUTTON_ID || this.polyplus$prompt == null) return;
        this.polyplus$prompt.onPress();
        ci.cancel();
    }

}
