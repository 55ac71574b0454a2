/*
 * Builds the lobby's render pipelines on first use and swaps them in for the pipelines that
 * vanilla callers pass in. Each public selector (select, entity, hologram, lightmap) receives the
 * original pipeline and checks scene state: terrain activity, the previewing flag, hologram
 * drawing or the sky realm. It then returns either the original or a lobby pipeline, through pick
 * or a direct usable check. usable records compile failures in the shared failed set and errors
 * map, so later calls fall back at once and failure() can report them. compiled() forces that
 * check across the terrain list.
 */
package org.melmevik.polyplus.client.lobby

import com.mojang.blaze3d.pipeline.BlendFunction
import com.mojang.blaze3d.pipeline.RenderPipeline
import com.mojang.blaze3d.platform.DepthTestFunction
import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.blaze3d.vertex.VertexFormat
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.class_10789
import net.minecraft.class_10799
import net.minecraft.class_11515
import net.minecraft.class_290
import net.minecraft.class_2960
import org.melmevik.polyplus.mixin.client.access.RenderPipelinesAccessor

/**
 * Every render pipeline we draw the lobby scene with, plus the logic deciding
 * which pipeline a draw goes through.
 *
 * The terrain pipelines share the lobby terrain shader and differ only in draw
 * state: blend and alpha cutout.
 */
object LobbyPipelines {
    // Set while the self-view preview draws, so entity() swaps the pipeline even
    // when the lobby terrain is not active.
    @Volatile var previewing = false

    /** Pipelines that failed to compile; the snapshot falls back to vanilla for them. */
    private val failed: ConcurrentHashMap.KeySetView<RenderPipeline, Boolean> = ConcurrentHashMap.newKeySet()

    /** Why each failed, so the startup-crash screen can point at the real error. */
    private val errors = ConcurrentHashMap<RenderPipeline, Throwable>()

    /**
     * One shader serves as both vertex and fragment stage for all eight terrain pipelines.
     */
    private val SHADER = class_2960.method_60655("polyplus", "core/lobby_terrain")

    /** The shader of the hologram pipeline. */
    private val HOLOGRAM = class_2960.method_60655("polyplus", "core/lobby_hologram")

    /**
     * The terrain variants differ only in name, ALPHA_CUTOUT threshold and blend: solid has no
     * cutout define, mipped cutout uses 0.5, and the cutout (single and multi-draw), translucent
     * and tripwire variants use 0.1.
     */
    private val solid by lazy { pipeline("solid", multiDraw = false, cutout = null, translucent = false) }
    private val solidMultiDraw by lazy { pipeline("solid_multidraw", multiDraw = true, cutout = null, translucent = false) }
    private val cutout by lazy { pipeline("cutout", multiDraw = false, cutout = 0.1f, translucent = false) }
    private val cutoutMipped by lazy { pipeline("cutout_mipped", multiDraw = false, cutout = 0.5f, translucent = false) }
    private val cutoutMultiDraw by lazy { pipeline("cutout_multidraw", multiDraw = true, cutout = 0.1f, translucent = false) }
    private val translucent by lazy { pipeline("translucent", multiDraw = false, cutout = 0.1f, translucent = true) }
    private val translucentMultiDraw by lazy { pipeline("translucent_multidraw", multiDraw = true, cutout = 0.1f, translucent = true) }
    private val tripwire by lazy { pipeline("tripwire", multiDraw = false, cutout = 0.1f, translucent = true) }

    /**
     * Only these five are checked by compiled() and reported by failure(); the multi-draw variants
     * are compile-checked only when select picks them.
     */
    private val terrain by lazy { listOf(solid, cutoutMipped, cutout, translucent, tripwire) }

    /** Translucent entity-format pipeline on the hologram shader. */
    private val hologram by lazy {
        // Built on the entity snippet from the accessor, so it keeps the entity vertex format that
        // hologram() tests for; it adds translucent blend, no face culling and a Globals uniform.
        RenderPipeline.builder(RenderPipelinesAccessor.`polyplus$entitySnippet`())
            .withLocation(class_2960.method_60655("polyplus", "pipeline/lobby_hologram"))
            .withVertexShader(HOLOGRAM).withFragmentShader(HOLOGRAM)
            .withSampler("Sampler1").withBlend(BlendFunction.TRANSLUCENT)
            .withCull(false)
            .withUniform("Globals", class_10789.field_60031)
            .build()
    }

    /** The forked entity shader with per-face light. */
    private val perFaceEntity by lazy {
        // No blend is set here, unlike the hologram pipeline, so only the shaders and culling
        // differ from the snippet.
        RenderPipeline.builder(RenderPipelinesAccessor.`polyplus$entitySnippet`())
            .withLocation(class_2960.method_60655("polyplus", "pipeline/lobby_entity"))
            .withVertexShader(class_2960.method_60655("polyplus", "core/lobby_entity"))
            .withFragmentShader(class_2960.method_60655("polyplus", "core/lobby_entity"))
            .withSampler("Sampler1").withCull(false)
            .build()
    }

    /** The lightmap with the sky term scaled to the scene's brightness. */
    private val lightmap by lazy {
        // Draws with the blit_screen vertex shader and neither tests nor writes depth.
        RenderPipeline.builder()
            .withLocation(class_2960.method_60655("polyplus", "pipeline/lobby_lightmap"))
            .withVertexShader(class_2960.method_60656("core/blit_screen"))
            .withFragmentShader(class_2960.method_60655("polyplus", "core/lobby_lightmap"))
            .withUniform("LightmapInfo", class_10789.field_60031)
            .withVertexFormat(class_290.field_1592, VertexFormat.class_5596.field_27382)
            .withDepthWrite(false)
            .withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
            .build()
    }

    /**
     * Whether `pipeline` can actually be used, checked by asking the device to
     * compile it. Failures are remembered and logged once.
     */
    private fun usable(pipeline: RenderPipeline): Boolean {
        // A cached failure short-circuits, so a broken pipeline is never recompiled or logged
        // again.
        if (pipeline in failed) return false
        // Nothing is recorded on this path, so the real compile check happens the next time this
        // pipeline is asked about on the render thread.
        if (!RenderSystem.isOnRenderThread()) return true // cannot compile here; assume usable
        // runCatching folds both a thrown exception and an invalid result into false via
        // getOrDefault.
        val result = runCatching { RenderSystem.getDevice().precompilePipeline(pipeline).isValid }
        if (result.getOrDefault(false)) return true
        // Only exceptions are stored, so a pipeline that compiled as invalid without throwing has
        // no entry, and failure() may then return a null Throwable.
        result.exceptionOrNull()?.let { errors[pipeline] = it }
        // add returns true only for the first insertion, which keeps the warning to one line per
        // pipeline even with concurrent callers.
        if (failed.add(pipeline)) {
            LOBBY_LOGGER.warn("Lobby pipeline {} failed to compile, falling back to vanilla rendering for it", pipeline.location, result.exceptionOrNull())
        }
        return false
    }

    /** The lobby pipeline, unless it will not compile (then vanilla's). */
    private fun pick(lobby: RenderPipeline, original: RenderPipeline) = if (usable(lobby)) lobby else original

    /** Whether every terrain pipeline compiled. */
    fun compiled() = terrain.all { usable(it) }

    /** What went wrong, for the startup-crash screen. */
    fun failure(): Pair<String, Throwable?> {
        // The summary joins the broken terrain locations with ", ", and the Throwable is the first
        // recorded error in terrain-list order.
        val broken = terrain.filter { it in failed }
        val summary = "lobby pipelines ${broken.joinToString { it.location.toString() }} did not compile"
        return summary to broken.firstNotNullOfOrNull { errors[it] }
    }

    /** One terrain pipeline: the shared terrain snippet plus the lobby shader, with
     *  optional translucent blend and alpha cutout. */
    private fun pipeline(name: String, multiDraw: Boolean, cutout: Float?, translucent: Boolean) =
        RenderPipeline.builder(RenderPipelinesAccessor.`polyplus$terrainSnippet`()).apply {
            // Each terrain pipeline is located under polyplus at pipeline/lobby_ followed by its
            // name, e.g. pipeline/lobby_cutout_mipped.
            withLocation(class_2960.method_60655("polyplus", "pipeline/lobby_$name"))
            withVertexShader(SHADER)
            withFragmentShader(SHADER)
            if (translucent) withBlend(BlendFunction.TRANSLUCENT)
            // The threshold reaches the shader as a define, so each distinct cutout value is a
            // separately compiled pipeline.
            if (cutout != null) withShaderDefine("ALPHA_CUTOUT", cutout)
        }.build()

    /** Whether the pipeline uses the entity vertex format. */
    private fun entityFormat(pipeline: RenderPipeline) = pipeline.vertexFormat == class_290.field_1580

    /** Entity-format draws wear the hologram shader while a hologram is drawing. */
    @JvmStatic
    fun hologram(original: RenderPipeline): RenderPipeline =
        if (LobbyHologram.drawing && entityFormat(original) && usable(hologram)) hologram else original

    /** Whether the hologram pipeline compiled. */
    fun hologramUsable() = usable(hologram)

    /**
     * Wear the per-face-light pipeline in place of vanilla's entity pipeline while
     * the lobby terrain is active or the preview draws.
     */
    @JvmStatic
    fun entity(original: RenderPipeline): RenderPipeline {
        // Only an exact match with this one vanilla pipeline is replaced; every other entity
        // pipeline passes through untouched.
        if (original != class_10799.field_56904) return original
        // previewing lets the self-view preview use the per-face shader even when no lobby terrain
        // is showing.
        if (!previewing && !LobbyScene.terrainActive()) return original
        return pick(perFaceEntity, original)
    }

    /** The sky-scaled lightmap while the lobby terrain is active in the overworld realm. */
    @JvmStatic
    fun lightmap(original: RenderPipeline): RenderPipeline {
        // Both conditions must hold, so terrain active in a non-overworld realm keeps the vanilla
        // lightmap.
        if (!LobbyScene.terrainActive() || LobbySky.mood.realm != LobbyRealm.OVERWORLD) return original
        return pick(lightmap, original)
    }

    /**
     * The pipeline for one terrain layer: a lobby pipeline while the lobby terrain
     * is active, and the level renderer's own pipeline the rest of the time.
     */
    @JvmStatic
    fun select(layer: class_11515, multiDraw: Boolean, original: RenderPipeline): RenderPipeline {
        // Returning early here skips the compile check entirely outside the lobby.
        if (!LobbyScene.terrainActive()) return original
        val lobby = when (layer) {
            class_11515.field_60923 -> if (multiDraw) solidMultiDraw else solid
            // No multi-draw variant exists for mipped cutout.
            class_11515.field_60924 -> cutoutMipped
            class_11515.field_60925 -> if (multiDraw) cutoutMultiDraw else cutout
            class_11515.field_60926 -> if (multiDraw) translucentMultiDraw else translucent
            // Tripwire always gets its single translucent variant, whatever multiDraw says.
            class_11515.field_60927 -> tripwire
        }
        // If the chosen lobby pipeline fails to compile, this layer alone falls back to the level
        // renderer's pipeline.
        return pick(lobby, original)
    }
}
