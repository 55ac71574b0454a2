/*
 * Replaces the vertex and fragment source strings that Iris's patchSodium receives, at method
 * entry, with whatever IrisLobbyReveal returns. Each hook captures all six string arguments, so
 * the reveal code can inspect the whole program while rewriting only one stage.
 */
package org.melmevik.polyplus.mixin.compat.iris;

import com.llamalad7.mixinextras.sugar.Local;

import org.melmevik.polyplus.compat.iris.IrisLobbyReveal;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Passes the vertex and fragment sources of Sodium's shader transform through
 * {@link IrisLobbyReveal}, which sees every stage of the program.
 */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.transform.TransformPatcher", remap = false)
public abstract class MixinIrisTransformPatcher {
    @ModifyVariable(method = "patchSodium", at = @At("HEAD"), argsOnly = true, ordinal = 1, remap = false, require = 0, expect = 0)
    private static String polyplus$lobbyVertex(String vertex, @Local(argsOnly = true, ordinal = 0) String name, @Local(argsOnly = true, ordinal = 2) String geometry, @Local(argsOnly = true, ordinal = 3) String tessControl, @Local(argsOnly = true, ordinal = 4) String tessEval, @Local(argsOnly = true, ordinal = 5) String fragment) {
        // The returned string becomes the vertex source for the rest of patchSodium.
        return IrisLobbyReveal.vertex(name, vertex, geometry, tessControl, tessEval, fragment);
    }

    /**
     * Mirrors the vertex hook for ordinal 5, the fragment source. The other five strings are
     * captured read-only so the reveal logic sees the full program.
     */
    @ModifyVariable(method = "patchSodium", at = @At("HEAD"), argsOnly = true, ordinal = 5, remap = false, require = 0, expect = 0)
    private static String polyplus$lobbyFragment(String fragment, @Local(argsOnly = true, ordinal = 0) String name, @Local(argsOnly = true, ordinal = 1) String vertex, @Local(argsOnly = true, ordinal = 2) String geometry, @Local(argsOnly = true, ordinal = 3) String tessControl, @Local(argsOnly = true, ordinal = 4) String tessEval) {
        // The returned string becomes the fragment source that patchSodium goes on to transform.
        return IrisLobbyReveal.fragment(name, vertex, geometry, tessControl, tessEval, fragment);
    }
}
