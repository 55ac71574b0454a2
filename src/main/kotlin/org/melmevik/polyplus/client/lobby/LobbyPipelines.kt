package org.melmevik.polyplus.client.lobby

import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.blaze3d.vertex.DefaultVertexFormat
import com.mojang.renderpearl.api.pipeline.BlendFunction
import com.mojang.renderpearl.api.pipeline.ColorTargetState
import com.mojang.renderpearl.api.pipeline.RenderPipeline
import net.minecraft.client.renderer.BindGroupLayouts
import net.minecraft.client.renderer.chunk.ChunkSectionLayer
import net.minecraft.resources.Identifier
import org.melmevik.polyplus.mixin.client.access.RenderPipelinesAccessor
import java.util.concurrent.ConcurrentHashMap

internal object LobbyPipelines {
    /**
     * Volatile so a write from one thread is seen by readers on other threads without locking.
     */
    @Volatile
    var previewing: Boolean = false
    // Pipelines that failed to compile. A failed pipeline is never retried, so it falls back to
    // vanilla rendering and the failure is logged only once.
    private val failed: ConcurrentHashMap.KeySetView<RenderPipeline, Boolean> = ConcurrentHashMap.newKeySet()

    private val SHADER: Identifier = Identifier.fromNamespaceAndPath("polyplus", "core/lobby_terrain")
    private val HOLOGRAM: Identifier = Identifier.fromNamespaceAndPath("polyplus", "core/lobby_hologram")

    /**
     * Each terrain pipeline is built only on first use. The cutout value becomes the ALPHA_CUTOUT
     * shader define: 0.5 for cutout, 0.1 for translucent, none for solid.
     */
    private val solid: RenderPipeline by lazy {
        pipeline("solid", multiDraw = false, cutout = null, translucent = false)
    }
    private val solidMultiDraw: RenderPipeline by lazy {
        pipeline("solid_multidraw", multiDraw = true, cutout = null, translucent = false)
    }
    private val cutout: RenderPipeline by lazy {
        pipeline("cutout", multiDraw = false, cutout = 0.5f, translucent = false)
    }
    private val cutoutMultiDraw: RenderPipeline by lazy {
        pipeline("cutout_multidraw", multiDraw = true, cutout = 0.5f, translucent = false)
    }
    private val translucent: RenderPipeline by lazy {
        pipeline("translucent", multiDraw = false, cutout = 0.1f, translucent = true)
    }
    private val translucentMultiDraw: RenderPipeline by lazy {
        pipeline("translucent_multidraw", multiDraw = true, cutout = 0.1f, translucent = true)
    }
    // Hologram pipeline built on the vanilla entity snippet, drawn translucent without culling.
    private val hologram: RenderPipeline by lazy {
        val snippet = RenderPipelinesAccessor.`polyplus$entitySnippet`()
        val builder = RenderPipeline.builder(snippet)
            .withLocation(Identifier.fromNamespaceAndPath("polyplus", "pipeline/lobby_hologram"))
            .withVertexShader(HOLOGRAM)
            .withFragmentShader(HOLOGRAM)
            .withCull(false)
        // The hologram pipeline adds the SAMPLER1 bind group layout on top of the entity snippet.
        builder.withBindGroupLayout(BindGroupLayouts.SAMPLER1)
        builder.withColorTargetState(ColorTargetState(BlendFunction.TRANSLUCENT))
        builder.build()
    }

    /**
     * Holds only the non-multidraw variants, so compiled() never checks the multidraw pipelines.
     */
    private val terrain: List<RenderPipeline> by lazy { listOf(solid, cutout, translucent) }

    private fun usable(pipeline: RenderPipeline): Boolean {
        if (pipeline in failed) return false
        // Compilation can only be checked on the render thread; elsewhere the pipeline is assumed usable.
        if (!RenderSystem.isOnRenderThread()) return true
        // An exception from the compile query counts as not compiled, and it is passed to the
        // warning below.
        val result = runCatching { RenderSystem.getCompiledPipelineNullable(pipeline) != null }
        if (result.getOrDefault(false)) return true
        // add returns true only for the first caller, so racing threads log a failure once.
        if (failed.add(pipeline)) {
            LOBBY_LOGGER.warn(
                "Lobby pipeline {} failed to compile, falling back to vanilla rendering for it",
                pipeline.location,
                result.exceptionOrNull(),
            )
        }
        return false
    }

    private fun pick(lobby: RenderPipeline, original: RenderPipeline): RenderPipeline =
        if (usable(lobby)) lobby else original

    // True once every non-multidraw terrain pipeline is usable.
    fun compiled(): Boolean = terrain.all { usable(it) }

    private fun pipeline(name: String, multiDraw: Boolean, cutout: Float?, translucent: Boolean): RenderPipeline {
        val snippet = if (multiDraw) RenderPipelinesAccessor.`polyplus$multidrawTerrainSnippet`()
            else RenderPipelinesAccessor.`polyplus$terrainSnippet`()
        val builder = RenderPipeline.builder(snippet)
            .withLocation(Identifier.fromNamespaceAndPath("polyplus", "pipeline/lobby_$name"))
            .withVertexShader(SHADER)
            .withFragmentShader(SHADER)
        // Opaque layers use the default color target with no blending.
        val state = if (translucent) ColorTargetState(BlendFunction.TRANSLUCENT) else ColorTargetState.DEFAULT
        builder.withColorTargetState(state)
        if (cutout != null) builder.withShaderDefine("ALPHA_CUTOUT", cutout)
        return builder.build()
    }

    /**
     * Only pipelines whose first vertex binding uses the ENTITY format count as entity pipelines.
     */
    private fun entityFormat(pipeline: RenderPipeline): Boolean =
        pipeline.getVertexFormatBinding(0) == DefaultVertexFormat.ENTITY

    // While a hologram is drawn, entity-format pipelines are swapped for the hologram pipeline if it is usable;
    // everything else is returned unchanged.
    @JvmStatic
    fun hologram(original: RenderPipeline): RenderPipeline =
        if (LobbyHologram.drawing && entityFormat(original) && usable(hologram)) hologram else original

    // Maps a chunk layer to its lobby pipeline. The original is returned when lobby terrain is inactive
    // or the lobby pipeline is not usable.
    @JvmStatic
    fun select(layer: ChunkSectionLayer, multiDraw: Boolean, original: RenderPipeline): RenderPipeline {
        // Checked first so no lobby pipeline is built or compiled while lobby terrain is inactive.
        if (!LobbyScene.terrainActive()) return original
        // The when covers every layer, so adding a layer constant breaks the build until it is
        // mapped here.
        val pipeline = when (layer) {
            ChunkSectionLayer.SOLID -> if (multiDraw) solidMultiDraw else solid
            ChunkSectionLayer.CUTOUT -> if (multiDraw) cutoutMultiDraw else cutout
            ChunkSectionLayer.TRANSLUCENT -> if (multiDraw) translucentMultiDraw else translucent
        }
        return pick(pipeline, original)
    }
}
