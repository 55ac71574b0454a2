// Stand-in for the Iris shaders mod's entry class (an outside mod, not served): the loaded shader pack
// (none unless one is set), the pipeline manager and the dimension Iris last rendered.
package net.irisshaders.iris

import java.util.Optional
import net.irisshaders.iris.pipeline.PipelineManager
import net.irisshaders.iris.shaderpack.ShaderPack
import net.irisshaders.iris.shaderpack.materialmap.NamespacedId

object Iris {
    private val manager = PipelineManager()

    @JvmStatic
    var loadedPack: ShaderPack? = null

    @JvmStatic
    var lastDimension: NamespacedId? = null

    @JvmStatic
    fun getCurrentPack(): Optional<ShaderPack> = Optional.ofNullable(loadedPack)

    @JvmStatic
    fun getPipelineManager(): PipelineManager = manager
}
