/*
 * Lets IrisLobbyPipelines substitute the dimension id passed to PipelineManager.preparePipeline,
 * so the pipeline that gets prepared can be chosen for the lobby.
 */
package org.melmevik.polyplus.mixin.compat.iris;

import net.irisshaders.iris.shaderpack.materialmap.NamespacedId;

import org.melmevik.polyplus.compat.iris.IrisLobbyPipelines;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Pseudo
@Mixin(targets = "net/irisshaders/iris/pipeline/PipelineManager", remap = false)
public abstract class MixinIrisPipelineManager {
    @ModifyVariable(
        method = "preparePipeline(Lnet/irisshaders/iris/shaderpack/materialmap/NamespacedId;)Lnet/irisshaders/iris/pipeline/WorldRenderingPipeline;",
        at = @At("HEAD"), argsOnly = true, remap = false, require = 0, expect = 0
    )
    private NamespacedId polyplus$routeLobby(NamespacedId dimension) {
        // While armed is false the argument passes through untouched and route is never called.
        if (!IrisLobbyPipelines.armed) return dimension;
        // route receives this manager and the original id, and its return value replaces the
        // argument before preparePipeline reads it.
        return IrisLobbyPipelines.route(this, dimension);
    }
}
