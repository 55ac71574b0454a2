// Stand-in for blaze3d's GPU device (host class, not rebuilt; no GPU here): names a software renderer,
// makes buffers in memory and command encoders that write them, and "compiles" a pipeline by reading
// its shaders' sources (a pipeline whose shader can't be read doesn't compile).
package com.mojang.blaze3d.systems

import com.mojang.renderpearl.api.buffers.GpuBuffer
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline
import com.mojang.renderpearl.api.pipeline.RenderPipeline
import com.mojang.renderpearl.api.pipeline.ShaderSource
import com.mojang.renderpearl.api.pipeline.ShaderType
import com.mojang.renderpearl.backend.opengl.GlRenderPipeline
import com.mojang.renderpearl.frontend.FrontendRenderPipeline
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.function.Supplier

class GpuDevice {
    /** The renderer's name; there is no GPU, so a software one. */
    val renderer: String = "software (stand-in, no GPU)"

    val deviceInfo = DeviceInfo()

    fun createBuffer(label: Supplier<String>, usage: Int, size: Int): GpuBuffer = GpuBuffer(usage, size)

    fun createBuffer(label: Supplier<String>, usage: Int, size: Long): GpuBuffer = createBuffer(label, usage, size.toInt())

    fun createCommandEncoder(): CommandEncoder = CommandEncoder()

    /** Reads [pipeline]'s shaders from [source] on [executor]; finishing gives the compiled pipeline, null when a shader is missing. */
    fun compilePipeline(pipeline: RenderPipeline, source: ShaderSource, executor: Executor): CompletableFuture<PendingCompile> =
        CompletableFuture.supplyAsync({
            val shaders = listOf(pipeline.vertexShader to ShaderType.VERTEX, pipeline.fragmentShader to ShaderType.FRAGMENT)
            PendingCompile(pipeline, shaders.all { (id, type) -> id == null || source.getShader(id, type) != null })
        }, executor)

    class PendingCompile(private val pipeline: RenderPipeline, private val sourcesRead: Boolean) {
        fun finishCompile(): CompiledRenderPipeline? = if (sourcesRead) FrontendRenderPipeline(GlRenderPipeline(pipeline)) else null
    }

    /** What the device says of itself: a software renderer, with its limits. */
    class DeviceInfo {
        fun vendorName(): String = "stand-in"
        fun backendName(): String = "software"
        fun limits(): Limits = Limits()

        class Limits {
            fun minUniformOffsetAlignment(): Int = 256
        }
    }
}
