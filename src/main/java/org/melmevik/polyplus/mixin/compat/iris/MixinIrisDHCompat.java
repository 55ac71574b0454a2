/*
 * Adjusts three points of Iris's Distant Horizons compat: the constructor's read of the static
 * dhPresent flag, the static frame check, and the static rendering-enabled check. IrisLobbyDh's
 * state decides each one. A compat object built for a lobby pipeline, or while the lobby is
 * building, treats DH as absent.
 */
package org.melmevik.polyplus.mixin.compat.iris;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import net.irisshaders.iris.pipeline.IrisRenderingPipeline;

import org.objectweb.asm.Opcodes;
import org.melmevik.polyplus.compat.iris.IrisLobbyDh;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps Iris's DH compat inactive for lobby pipelines and while the lobby is
 * building, and lets {@link IrisLobbyDh} override its frame and rendering checks.
 */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.compat.dh.DHCompat", remap = false)
public abstract class MixinIrisDHCompat {
    /**
     * Wraps only the GETSTATIC read of dhPresent inside the constructor, so just this instance's
     * view changes and the static field keeps its value. The pipeline constructor argument is
     * captured for the lobby test.
     */
    @ModifyExpressionValue(
        method = "<init>(Lnet/irisshaders/iris/pipeline/IrisRenderingPipeline;Z)V",
        at = @At(value = "FIELD", target = "Lnet/irisshaders/iris/compat/dh/DHCompat;dhPresent:Z", opcode = Opcodes.GETSTATIC),
        remap = false,
        require = 0,
        expect = 0
    )
    private boolean polyplus$inertForLobby(boolean present, @Local(argsOnly = true) IrisRenderingPipeline pipeline) {
        // Example: with DH present, building false and a non-lobby pipeline, this stays true. If
        // either lobby test is true it becomes false. If DH is absent it stays false whatever the
        // lobby state.
        return present && !IrisLobbyDh.isBuilding() && !IrisLobbyDh.isLobbyPipeline(pipeline);
    }

    @Inject(method = "checkFrame()Z", at = @At("HEAD"), cancellable = true, remap = false, require = 0, expect = 0)
    private static void polyplus$noLobbyFrameCheck(CallbackInfoReturnable<Boolean> cir) {
        // A null result means no override, and Iris runs its own check. A non-null Boolean becomes
        // the answer, so both true and false can be forced.
        Boolean held = IrisLobbyDh.frameCheck();
        if (held != null) cir.setReturnValue(held);
    }

    @Inject(method = "hasRenderingEnabled()Z", at = @At("HEAD"), cancellable = true, remap = false, require = 0, expect = 0)
    private static void polyplus$noLobbyRendering(CallbackInfoReturnable<Boolean> cir) {
        // While IrisLobbyDh reports engaged, DH rendering reads as disabled. Otherwise Iris's own
        // check runs.
        if (IrisLobbyDh.engaged()) cir.setReturnValue(false);
    }
}
