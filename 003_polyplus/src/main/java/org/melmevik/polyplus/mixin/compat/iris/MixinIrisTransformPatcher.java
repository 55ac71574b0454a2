/*
 * Runs the vertex and fragment shader sources given to Iris's TransformPatcher.patchSodium through
 * IrisLobbyReveal before patching starts. Each hook replaces one String argument, picked by its
 * position among the method's String arguments. It also captures the other arguments, so
 * IrisLobbyReveal sees the name and every stage.
 */
package org.melmevik.polyplus.mixin.compat.iris;

import com.llamalad7.mixinextras.sugar.Local;

import org.melmevik.polyplus.compat.iris.IrisLobbyReveal;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Pseudo
@Mixin(targets = "net/irisshaders/iris/pipeline/transform/TransformPatcher", remap = false)
public abstract class MixinIrisTransformPatcher {
    /**
     * Ordinal 1 selects the second String argument, the vertex source. The name at ordinal 0 and
     * the stages at ordinals 2 to 5 are only read, never replaced.
     */
    @ModifyVariable(
        method = "patchSodium",
        at = @At("HEAD"), argsOnly = true, ordinal = 1, remap = false, require = 0, expect = 0
    )
    private static String polyplus$lobbyVertex(String vertex, @Local(argsOnly = true, ordinal = 0) String name,
                                               @Local(argsOnly = true, ordinal = 2) String geometry,
                                               @Local(argsOnly = true, ordinal = 3) String tessControl,
                                               @Local(argsOnly = true, ordinal = 4) String tessEval,
                                               @Local(argsOnly = true, ordinal = 5) String fragment) {
        return IrisLobbyReveal.vertex(name, vertex, geometry, tessControl, tessEval, fragment);
    }

    /**
     * Ordinal 5 selects the sixth String argument, the fragment source. The other five String
     * arguments are passed along unchanged.
     */
    @ModifyVariable(
        method = "patchSodium",
        at = @At("HEAD"), argsOnly = true, ordinal = 5, remap = false, require = 0, expect = 0
    )
    private static String polyplus$lobbyFragment(String fragment, @Local(argsOnly = true, ordinal = 0) String name,
                                                 @Local(argsOnly = true, ordinal = 1) String vertex,
                                                 @Local(argsOnly = true, ordinal = 2) String geometry,
                                                 @Local(argsOnly = true, ordinal = 3) String tessControl,
                                                 @Local(argsOnly = true, ordinal = 4) String tessEval) {
        // Whatever IrisLobbyReveal.fragment returns is the fragment source patchSodium goes on to
        // patch.
        return IrisLobbyReveal.fragment(name, vertex, geometry, tessControl, tessEval, fragment);
    }
}
