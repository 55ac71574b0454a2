/*
 * Replaces the screen's two answer callbacks after construction with wrappers that share one
 * answered flag. Whichever wrapper runs first calls its original callback, and every later call
 * through either wrapper does nothing.
 */
package org.melmevik.polyplus.mixin.client;

import net.minecraft.client.gui.screens.BackupConfirmScreen;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Wraps the screen's cancel and proceed callbacks so that only the first answer runs.
 */
@Mixin(BackupConfirmScreen.class)
public class MixinBackupConfirmScreen {
    @Shadow
    @Final
    @Mutable
    private Runnable field_46858;

    @Shadow
    @Final
    @Mutable
    protected BackupConfirmScreen.Listener field_46857;

    @Unique
    private boolean polyplus$guarded;

    @Unique
    private boolean polyplus$answered;

    @Inject(method = "<init>*", at = @At("RETURN"))
    private void polyplus$answerOnce(CallbackInfo ci) {
        // Prevents a second wrap if the injection runs again on the same instance, as when one
        // constructor delegates to another.
        if (this.polyplus$guarded) return;
        this.polyplus$guarded = true;

        // The originals are captured in locals so each wrapper calls the original callback rather
        // than itself.
        Runnable cancel = this.field_46858;
        BackupConfirmScreen.Listener proceed = this.field_46857;

        this.field_46858 = () -> {
            if (this.polyplus$claim()) cancel.run();
        };

        this.field_46857 = (backup, eraseCache) -> {
            if (this.polyplus$claim()) proceed.proceed(backup, eraseCache);
        };
    }

    /**
     * Returns true exactly once per instance; every later call returns false.
     */
    @Unique
    private boolean polyplus$claim() {
        if (this.polyplus$answered) return false;
        this.polyplus$answered = true;
        return true;
    }
}
