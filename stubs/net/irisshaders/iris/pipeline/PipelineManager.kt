// Stand-in for Iris's pipeline manager (an outside mod, not served): one pipeline per dimension, built on
// first use from the current shader pack, and the one in use. MixinIrisPipelineManager is merged in, as
// Mixin merges it into the mod's class: its head hook may hand preparePipeline another dimension.
package net.irisshaders.iris.pipeline

import net.fabricmc.loader.impl.launch.knot.MixinHandlers
import net.irisshaders.iris.Iris
import net.irisshaders.iris.shaderpack.materialmap.NamespacedId
import org.melmevik.polyplus.mixin.compat.iris.MixinIrisPipelineManager

class PipelineManager : MixinIrisPipelineManager() {
    private val pipelinesPerDimension = HashMap<NamespacedId, WorldRenderingPipeline>()
    private var pipeline: WorldRenderingPipeline? = null

    val pipelineNullable: WorldRenderingPipeline? get() = pipeline

    fun preparePipeline(dimension: NamespacedId): WorldRenderingPipeline {
        val routed = MixinHandlers.call(this, "polyplus\$routeLobby", dimension) as NamespacedId
        val prepared = pipelinesPerDimension.getOrPut(routed) {
            Iris.loadedPack?.let { IrisRenderingPipeline(it.getProgramSet(routed)) } ?: VanillaPipeline()
        }
        pipeline = prepared
        return prepared
    }

    private class VanillaPipeline : WorldRenderingPipeline {
        override fun destroy() {}
    }
}
