// Stand-in for Iris's pipeline manager (an outside mod, not served): one pipeline per dimension, built on
// first use from the current shader pack, and the one in use.
package net.irisshaders.iris.pipeline

import net.irisshaders.iris.Iris
import net.irisshaders.iris.shaderpack.materialmap.NamespacedId

class PipelineManager {
    private val pipelinesPerDimension = HashMap<NamespacedId, WorldRenderingPipeline>()
    private var pipeline: WorldRenderingPipeline? = null

    val pipelineNullable: WorldRenderingPipeline? get() = pipeline

    fun preparePipeline(dimension: NamespacedId): WorldRenderingPipeline {
        val prepared = pipelinesPerDimension.getOrPut(dimension) {
            Iris.loadedPack?.let { IrisRenderingPipeline(it.getProgramSet(dimension)) } ?: VanillaPipeline()
        }
        pipeline = prepared
        return prepared
    }

    private class VanillaPipeline : WorldRenderingPipeline {
        override fun destroy() {}
    }
}
