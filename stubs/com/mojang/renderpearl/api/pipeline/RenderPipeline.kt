// Stand-in for the game's render pipeline description (renderpearl; host library, not rebuilt; no
// GPU here): a named set of shaders, shader defines, blending, bind groups and vertex format that
// a renderer would compile. Built from snippets (shared parts) and a builder.
package com.mojang.renderpearl.api.pipeline

import com.mojang.blaze3d.vertex.VertexFormat
import net.minecraft.resources.Identifier

class RenderPipeline private constructor(private val parts: Parts) {
    val location: Identifier get() = parts.location ?: error("A render pipeline needs a location")

    val vertexShader: Identifier? get() = parts.vertexShader
    val fragmentShader: Identifier? get() = parts.fragmentShader

    fun getVertexFormatBinding(index: Int): VertexFormat? = parts.vertexFormat.takeIf { index == 0 }

    override fun toString(): String = "RenderPipeline[${parts.location}]"

    /** What a pipeline is made of; a snippet holds the parts pipelines share. */
    internal class Parts(
        var location: Identifier? = null,
        var vertexShader: Identifier? = null,
        var fragmentShader: Identifier? = null,
        val defines: MutableMap<String, Any> = LinkedHashMap(),
        val samplers: MutableList<String> = ArrayList(),
        val bindGroups: MutableList<BindGroupLayout> = ArrayList(),
        var colorTarget: ColorTargetState = ColorTargetState.DEFAULT,
        var vertexFormat: VertexFormat? = null,
        var mode: VertexFormat.Mode? = null,
        var cull: Boolean = true,
        var depthWrite: Boolean = true,
        var depthStencil: DepthStencilState? = null,
        var topology: PrimitiveTopology? = null,
    ) {
        fun copy() = Parts(location, vertexShader, fragmentShader, LinkedHashMap(defines), ArrayList(samplers), ArrayList(bindGroups), colorTarget, vertexFormat, mode, cull, depthWrite, depthStencil, topology)
    }

    class Snippet internal constructor(internal val parts: Parts)

    class Builder internal constructor(private val parts: Parts) {
        fun withLocation(location: Identifier) = apply { parts.location = location }
        fun withVertexShader(shader: Identifier) = apply { parts.vertexShader = shader }
        fun withFragmentShader(shader: Identifier) = apply { parts.fragmentShader = shader }
        /** A shader named by its path in the minecraft namespace. */
        fun withVertexShader(shader: String) = withVertexShader(Identifier.withDefaultNamespace(shader))
        fun withFragmentShader(shader: String) = withFragmentShader(Identifier.withDefaultNamespace(shader))
        fun withShaderDefine(name: String, value: Float) = apply { parts.defines[name] = value }
        fun withShaderDefine(name: String) = apply { parts.defines[name] = true }
        fun withSampler(name: String) = apply { parts.samplers.add(name) }
        fun withBindGroupLayout(layout: BindGroupLayout) = apply { parts.bindGroups.add(layout) }
        fun withColorTargetState(state: ColorTargetState) = apply { parts.colorTarget = state }
        fun withBlend(blend: BlendFunction) = apply { parts.colorTarget = ColorTargetState(blend) }
        fun withVertexFormat(format: VertexFormat, mode: VertexFormat.Mode) = apply {
            parts.vertexFormat = format
            parts.mode = mode
        }
        fun withCull(cull: Boolean) = apply { parts.cull = cull }
        fun withDepthWrite(depthWrite: Boolean) = apply { parts.depthWrite = depthWrite }

        fun withDepthStencilState(state: DepthStencilState) = apply { parts.depthStencil = state }

        fun withPrimitiveTopology(topology: PrimitiveTopology) = apply { parts.topology = topology }

        /** The vertex format of binding [index]; the stand-in keeps binding 0's. */
        fun withVertexBinding(index: Int, format: VertexFormat) = apply { if (index == 0) parts.vertexFormat = format }

        /** The parts so far, as a snippet that other pipelines start from. */
        fun buildSnippet(): Snippet = Snippet(parts.copy())

        fun build(): RenderPipeline {
            checkNotNull(parts.location) { "A render pipeline needs a location" }
            return RenderPipeline(parts.copy())
        }
    }

    companion object {
        /** A builder starting from the snippets' parts, later ones over earlier ones. */
        @JvmStatic
        fun builder(vararg snippets: Snippet): Builder {
            val parts = Parts()
            for (snippet in snippets) {
                val from = snippet.parts
                from.location?.let { parts.location = it }
                from.vertexShader?.let { parts.vertexShader = it }
                from.fragmentShader?.let { parts.fragmentShader = it }
                parts.defines.putAll(from.defines)
                parts.samplers.addAll(from.samplers)
                parts.bindGroups.addAll(from.bindGroups)
                parts.colorTarget = from.colorTarget
                from.vertexFormat?.let { parts.vertexFormat = it }
                from.mode?.let { parts.mode = it }
                parts.cull = from.cull
                parts.depthWrite = from.depthWrite
                from.depthStencil?.let { parts.depthStencil = it }
                from.topology?.let { parts.topology = it }
            }
            return Builder(parts)
        }
    }
}
