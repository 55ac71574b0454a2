package org.melmevik.polyplus.client.lobby

import com.mojang.blaze3d.pipeline.BlendFunction
import com.mojang.blaze3d.pipeline.RenderPipeline
import com.mojang.blaze3d.systems.RenderSystem
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.class_10789
import net.minecraft.class_11515
import net.minecraft.class_290
import net.minecraft.class_2960
import org.melmevik.polyplus.mixin.client.access.RenderPipelinesAccessor

/** Creates the lobby terrain and hologram pipelines and decides when they replace the vanilla ones.
 *
 * Each terrain layer gets its own lobby pipeline; a lobby pipeline that fails to compile falls
 * back to the original pipeline the layer asked for. */
object LobbyPipelines {
	@Volatile
	var previewing = false

	/** Pipelines that failed to compile; they are never offered again. */
	private val failed: MutableSet<RenderPipeline> =
		ConcurrentHashMap.newKeySet()

	/**
	 * One shader location serves as both the vertex and fragment shader.
	 */
	private val SHADER = class_2960.method_60655("polyplus", "core/lobby_terrain")

	/** Whether a pipeline can be drawn with. Off the render thread it is assumed usable; on it,
	 *  the pipeline is precompiled and a failure is logged once and remembered. */
	private fun usable(pipeline: RenderPipeline): Boolean {
		if (pipeline in failed) return false
		// Off the render thread nothing is compiled, so true here says only that no failure is
		// recorded yet.
		if (!RenderSystem.isOnRenderThread()) return true
		// A thrown exception counts as invalid; it is kept so the warning can carry it.
		val result = runCatching { RenderSystem.getDevice().precompilePipeline(pipeline).isValid }
		if (result.getOrDefault(false)) return true
		// add() is false when the pipeline is already recorded, so concurrent failures of the same
		// pipeline log only one warning.
		if (failed.add(pipeline))
			LOBBY_LOGGER.warn("Lobby pipeline {} failed to compile, falling back to vanilla rendering for it",
				pipeline.location, result.exceptionOrNull())

		return false
	}

	/** The lobby pipeline when it is drawable, otherwise the vanilla one. */
	private fun pick(
		lobby: RenderPipeline,
		original: RenderPipeline,
	): RenderPipeline =
		if (usable(lobby)) lobby else original

	/** Every single-draw terrain pipeline the lobby overrides. */
	private val terrain by lazy { listOf(solid, cutout, translucent, tripwire) }

	/** Whether every terrain pipeline compiles on this device. */
	fun compiled(): Boolean = terrain.all { usable(it) }

	private fun pipeline(
		name: String,
		multiDraw: Boolean,
		cutout: Float?,
		translucent: Boolean,
	): RenderPipeline {
		val snippet = RenderPipelinesAccessor.`polyplus$terrainSnippet`()
		val builder = RenderPipeline.builder(snippet)
			.withLocation(class_2960.method_60655("polyplus", "pipeline/lobby_$name"))
			.withVertexShader(SHADER)
			.withFragmentShader(SHADER)

		// The blend belongs to the pipeline, so the translucent and tripwire layers need their own.
		if (translucent) builder.withBlend(BlendFunction.TRANSLUCENT)

		// A null threshold adds no define; solid uses null, cutout 0.5 and the translucent layers
		// 0.1.
		cutout?.let { builder.withShaderDefine("ALPHA_CUTOUT", it) }
		return builder.build()
	}

	private val solid by lazy { pipeline("solid", false, null, false) }
	private val solidMultiDraw by lazy { pipeline("solid_multidraw", true, null, false) }
	private val cutout by lazy { pipeline("cutout", false, 0.5f, false) }
	private val cutoutMultiDraw by lazy { pipeline("cutout_multidraw", true, 0.5f, false) }
	private val translucent by lazy { pipeline("translucent", false, 0.1f, true) }
	private val translucentMultiDraw by lazy { pipeline("translucent_multidraw", true, 0.1f, true) }
	private val tripwire by lazy { pipeline("tripwire", false, 0.1f, true) }

	private val HOLOGRAM = class_2960.method_60655("polyplus", "core/lobby_hologram")

	/** Built on the vanilla entity snippet with its own shaders, drawn from both sides. */
	private val hologram by lazy {
		val builder = RenderPipeline
			.builder(RenderPipelinesAccessor.`polyplus$entitySnippet`())
			.withLocation(class_2960.method_60655("polyplus", "pipeline/lobby_hologram"))
			.withVertexShader(HOLOGRAM)
			.withFragmentShader(HOLOGRAM)
			.withCull(false)
		builder.withSampler("Sampler1")
		builder.withBlend(BlendFunction.TRANSLUCENT)
		builder.withUniform("Globals", class_10789.field_60031)
		builder.build()
	}

	private fun entityFormat(pipeline: RenderPipeline) =
		pipeline.vertexFormat == class_290.field_1580

	/** Swaps an entity-format pipeline for the hologram one while a lobby hologram is being drawn. */
	@JvmStatic
	fun hologram(original: RenderPipeline): RenderPipeline =
		if (LobbyHologram.drawing && entityFormat(original) && usable(hologram)) hologram else original

	/** Returns the pipeline a layer should draw with, given the pipeline it would have used
	 *  anyway, which is kept whenever the lobby terrain is inactive or its pipeline is unusable. */
	@JvmStatic
	fun select(
		layer: class_11515,
		multiDraw: Boolean,
		original: RenderPipeline,
	): RenderPipeline {
		// Returning here means no lazy lobby pipeline is built or compiled while the terrain is
		// inactive.
		if (!LobbyScene.terrainActive()) return original

		return when (layer) {
			class_11515.field_60923 ->
				if (multiDraw) pick(solidMultiDraw, original) else pick(solid, original)

			class_11515.field_60925 ->
				if (multiDraw) pick(cutoutMultiDraw, original) else pick(cutout, original)

			class_11515.field_60926 ->
				if (multiDraw) pick(translucentMultiDraw, original) else pick(translucent, original)

			// There is no multi-draw tripwire pipeline, so both draw modes share the single-draw
			// one.
			class_11515.field_60927 ->
				pick(tripwire, original)
		}
	}
}
