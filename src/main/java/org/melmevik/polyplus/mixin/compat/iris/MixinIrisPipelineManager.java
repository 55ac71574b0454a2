/*
 * Rewrites the dimension argument of Iris's preparePipeline at method entry. The choice goes to
 * IrisLobbyPipelines only while its armed flag is set.
 */
package org.melmevik.polyplus.mixin.compat.iris;

import net.irisshaders.iris.shaderpack.materialmap.NamespacedId;

import org.melmevik.polyplus.compat.iris.IrisLobbyPipelines;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * While {@link IrisLobbyPipelines} is armed, lets it choose the dimension Iris
 * prepares a pipeline for.
 */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.PipelineManager", remap = false)
public abstract class MixinIrisPipelineManager {
    /**
     * ModifyVariable at HEAD with argsOnly replaces the NamespacedId parameter before any of the
     * method's code reads it.
     */
    @ModifyVariable(method = "preparePipeline(Lnet/irisshaders/iris/shaderpack/materialmap/NamespacedId;)Lnet/irisshaders/iris/pipeline/WorldRenderingPipeline;", at = @At("HEAD"), argsOnly = true, remap = false, require = 0, expect = 0)
    private NamespacedId polyplus$routeLobby(NamespacedId dimension) {
        // When not armed, the argument passes through untouched, so normal pipeline preparation is
        // unaffected.
        if (!IrisLobbyPipelines.armed) return dimension;
        // The PipelineManager instance is passed as this, so route can act on the manager that is
        // preparing the pipeline.
        return IrisLobbyPipelines.route(this, dimension);
    }
}
