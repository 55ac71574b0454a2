/*
 * Keeps Iris's Distant Horizons integration inactive around the lobby. A DHCompat built while
 * IrisLobbyDh is building, or for a lobby pipeline, sees Distant Horizons as absent. IrisLobbyDh
 * can also override the static frame and rendering checks.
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

@Pseudo
@Mixin(targets = "net/irisshaders/iris/compat/dh/DHCompat", remap = false)
public abstract class MixinIrisDHCompat {
    @ModifyExpressionValue(
        method = "<init>(Lnet/irisshaders/iris/pipeline/IrisRenderingPipeline;Z)V",
        at = @At(value = "FIELD", target = "Lnet/irisshaders/iris/compat/dh/DHCompat;dhPresent:Z", opcode = Opcodes.GETSTATIC),
        remap = false, require = 0, expect = 0
    )
    private boolean polyplus$inertForLobby(boolean dhPresent, @Local(argsOnly = true) IrisRenderingPipeline pipeline) {
        // Only the constructor's read of dhPresent changes, not the field itself. If the field is
        // false the result stays false, and either lobby condition also forces false. For example,
        // dhPresent true with isBuilding true yields false.
        return dhPresent && !IrisLobbyDh.isBuilding() && !IrisLobbyDh.isLobbyPipeline(pipeline);
    }

    @Inject(method = "checkFrame()Z", at = @At("HEAD"), cancellable = true, remap = false, require = 0, expect = 0)
    private static void polyplus$noLobbyFrameCheck(CallbackInfoReturnable<Boolean> cir) {
        // A null result leaves Iris's own frame check in place
        Boolean held = IrisLobbyDh.frameCheck();
        // A non-null value cancels checkFrame and becomes its result directly.
        if (held != null) cir.setReturnValue(held);
    }

    @Inject(method = "hasRenderingEnabled()Z", at = @At("HEAD"), cancellable = true, remap = false, require = 0, expect = 0)
    private static void polyplus$noLobbyRendering(CallbackInfoReturnable<Boolean> cir) {
        // While engaged is true, hasRenderingEnabled reports false without consulting its own
        // state. Otherwise it runs normally.
        if (IrisLobbyDh.engaged()) cir.setReturnValue(false);
    }
}
