// Stand-in for blaze3d's render system (host class, not rebuilt; no GPU here): the render thread is
// the client's thread, and a pipeline is compiled on the device the first time it is asked for, from
// the shader manager's sources (one whose shaders can't be read stays uncompiled, so its callers keep to
// their fallbacks). It holds the device, the model-view stack and the projection matrix (with one backup).
package com.mojang.blaze3d.systems

import com.mojang.blaze3d.ProjectionType
import com.mojang.blaze3d.buffers.GpuBufferSlice
import com.mojang.renderpearl.api.pipeline.RenderPipeline
import net.minecraft.client.Minecraft
import org.joml.Matrix4fStack

object RenderSystem {
    private val device = GpuDevice()
    private val modelViewStack = Matrix4fStack(16)
    private var projection: Pair<GpuBufferSlice?, ProjectionType> = null to ProjectionType.PERSPECTIVE
    private var savedProjection = projection

    @JvmStatic
    fun isOnRenderThread(): Boolean = Minecraft.getInstance().isSameThread()

    /** The compiled pipelines (NameplatePipelineCacheAccessor's fields); no fallback cache here. */
    private val currentPipelineCache: com.mojang.blaze3d.pipeline.PipelineCache? = com.mojang.blaze3d.pipeline.PipelineCache()
    private val fallbackPipelineCache: com.mojang.blaze3d.pipeline.PipelineCache? = null

    /** The compiled form of [pipeline], compiled the first time it is asked for; null when its shaders can't be read. */
    @JvmStatic
    fun getCompiledPipelineNullable(pipeline: RenderPipeline): Any? {
        val cache = currentPipelineCache ?: return null
        cache.get(pipeline)?.let { return it }
        val source = Minecraft.getInstance().getShaderManager().shaderSource()
        val compiled = device.compilePipeline(pipeline, source) { it.run() }.join().finishCompile() ?: return null
        cache.insert(pipeline, compiled)
        return compiled
    }

    @JvmStatic
    fun getDevice(): GpuDevice = device

    private val samplers = SamplerCache()

    @JvmStatic
    fun getSamplerCache(): SamplerCache = samplers

    @JvmStatic
    fun getModelViewStack(): Matrix4fStack = modelViewStack

    /** Binds the frame's shared uniform blocks to [pass]; a pass here draws nothing, so there are none to bind. */
    @JvmStatic
    fun bindDefaultUniforms(pass: RenderPass) {}

    @JvmStatic
    fun setProjectionMatrix(matrix: GpuBufferSlice, type: ProjectionType) {
        projection = matrix to type
    }

    @JvmStatic
    fun backupProjectionMatrix() {
        savedProjection = projection
    }

    @JvmStatic
    fun restoreProjectionMatrix() {
        projection = savedProjection
    }
}
