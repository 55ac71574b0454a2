package org.melmevik.polyplus.mixin.client;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_424;
import net.minecraft.class_437;

import org.melmevik.polyplus.client.gui.MainMenuReplacement;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Paints the dark lobby backdrop behind the generic message screen (e.g. joining or leaving a world)
 * while the main menu replacement is enabled and no world is loaded.
 */
@Mixin(class_424.class)
public class MixinGenericMessageScreen {

    @Inject(method = "method_25420", at = @At("HEAD"), cancellable = true)
    private void polyplus$darkJoinLeaveBackground(final class_332 graphics, final int mouseX, final int mouseY,
                                                  final float tickDelta, final CallbackInfo ci) {
        // A non-null field_1687 means a world is loaded, and the vanilla background is kept.
        if (!MainMenuReplacement.enabled() || class_310.method_1551().field_1687 != null) return;
        final class_437 self = (class_437) (Object) this;
        // Same colour as the level loading screen's backdrop; keep the two in step.
        graphics.method_25294(0, 0, self.field_22789, self.field_22790, -16052205);
        // Cancelling skips the vanilla background draw entirely.
        ci.cancel();
    }
}
