// Stand-in for Iris's shader pack pipeline (an outside mod, not served; no renderer): its program set, the
// shader map of its programs and its storage buffers.
package net.irisshaders.iris.pipeline

import net.irisshaders.iris.gl.buffer.ShaderStorageBufferHolder
import net.irisshaders.iris.pipeline.programs.ShaderKey
import net.irisshaders.iris.shaderpack.programs.ProgramSet

class IrisRenderingPipeline(val programSet: ProgramSet) : WorldRenderingPipeline {
    private val shaderStorageBufferHolder: ShaderStorageBufferHolder? = ShaderStorageBufferHolder()
    private var destroyed = false

    val shaderMap = ShaderMap()

    override fun destroy() {
        destroyed = true
    }

    /** The compiled program of each shader key: none compiled here. */
    class ShaderMap {
        fun getShader(key: ShaderKey): Any? = null
    }
}
