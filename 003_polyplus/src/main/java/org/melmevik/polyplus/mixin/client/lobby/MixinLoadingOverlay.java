/*
 * Once the constructor returns, this mixin registers a reload callback with LobbyScene and asks
 * StartupOverlay.begin whether to take over drawing. While polyplus$branded holds, method_25394 is
 * cancelled at its head and StartupOverlay.frame draws instead. The flag is cleared for good the
 * first time a frame arrives with a subclass of class_332 rather than class_332 itself. At that
 * point StartupOverlay.abandon receives the current method_18364 result and the original method
 * runs from then on.
 */
package org.melmevik.polyplus.mixin.client.lobby;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4011;
import net.minecraft.class_425;

import org.melmevik.polyplus.client.lobby.LobbyScene;
import org.melmevik.polyplus.client.lobby.StartupOverlay;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_425.class)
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

    @Unique
    private boolean polyplus$branded;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void polyplus$claimInitialLoad(CallbackInfo ci) {
        // A method reference is registered, so LobbyScene can ask this instance's field_17767 for
        // method_18787 whenever it needs to, rather than getting one value read now.
        LobbyScene.noteReload(field_17767::method_18787);
        polyplus$branded = StartupOverlay.begin(field_18219, field_18217.method_53466());
    }

    @Inject(method = "method_25394", at = @At("HEAD"), cancellable = true)
    private void polyplus$drawStartup(class_332 graphics, int mouseX, int mouseY, float partial, CallbackInfo ci) {
        if (!polyplus$branded) {
            return;
        }
        // The check is for the exact class, so any subclass fails it.
        boolean polyplus$visible = graphics.getClass() == class_332.class;
        if (!polyplus$visible) {
            polyplus$branded = false;
            StartupOverlay.abandon(field_17767.method_18364());
            return;
        }
        ci.cancel();
        // The last argument is true whenever field_17771 is above -1: 0 gives true, -1 gives
        // false.
        StartupOverlay.frame(field_18217, graphics, partial, field_17767.method_18229(), field_17771 > -1L);
    }
}
