// Stand-in for Iris's table of the game's pipelines it replaces (an outside mod, not served): the shader
// key each game pipeline draws with under a pack; none is registered here.
package net.irisshaders.iris.pipeline

import com.mojang.renderpearl.api.pipeline.RenderPipeline
import net.irisshaders.iris.pipeline.programs.ShaderKey

object IrisPipelines {
    private val keys = HashMap<RenderPipeline, ShaderKey>()

    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun getPipeline(pipeline: IrisRenderingPipeline, game: RenderPipeline): ShaderKey? = keys[game]
}
