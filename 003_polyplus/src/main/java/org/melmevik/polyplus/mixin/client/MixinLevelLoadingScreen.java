package org.melmevik.polyplus.mixin.client;

import net.minecraft.class_332;
import net.minecraft.class_3928;
import net.minecraft.class_437;

import org.melmevik.polyplus.client.gui.MainMenuReplacement;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Paints the dark lobby backdrop behind the level loading screen while the main menu replacement is
 * enabled and the screen is in the matching loading state.
 */
@Mixin(class_3928.class)
public class MixinLevelLoadingScreen {

    @Shadow
    private class_3928.class_9678 field_61633;

    @Inject(method = "method_25420", at = @At("HEAD"), cancellable = true)
    private void polyplus$darkJoinBackground(final class_332 graphics, final int mouseX, final int mouseY,
                                              final float tickDelta, final CallbackInfo ci) {
        // Unlike the generic message screen, no world check here; only the field_51489 state gets
        // the backdrop.
        if (!MainMenuReplacement.enabled() || this.field_61633 != class_3928.class_9678.field_51489) return;
        final class_437 self = (class_437) (Object) this;
        // Same colour as the generic message screen's backdrop; keep the two in step.
        graphics.method_25294(0, 0, self.field_22789, self.field_22790, -16052205);
        ci.cancel();
    }
}
