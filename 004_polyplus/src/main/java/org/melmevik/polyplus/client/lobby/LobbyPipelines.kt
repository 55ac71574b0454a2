/*
 * Swaps vanilla render pipelines for lobby ones while the lobby scene is active, and returns the
 * pipeline it was given whenever a replacement can't be used. Each lobby pipeline is built lazily
 * on first access. select, lightmap, entity and hologram take the original pipeline and return
 * either it or a lobby pipeline after a usable check. usable precompiles on the render thread and
 * records failures in a shared concurrent set, so a broken pipeline is logged once and not probed
 * again.
 */
package org.melmevik.polyplus.client.lobby

import com.mojang.blaze3d.pipeline.BlendFunction
import com.mojang.blaze3d.pipeline.RenderPipeline
import com.mojang.blaze3d.platform.DepthTestFunction
import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.blaze3d.vertex.VertexFormat
import net.minecraft.class_10789
import net.minecraft.class_10799
import net.minecraft.class_1921
import net.minecraft.class_290
import net.minecraft.class_2960
import org.melmevik.polyplus.mixin.client.access.RenderPipelinesAccessor
import java.util.concurrent.ConcurrentHashMap

internal object LobbyPipelines {
    /**
     * Volatile, so a write from another thread is seen by readers without locking.
     */
    @Volatile var previewing = false

    /**
     * The five pipelines select can return; compiled probes exactly these.
     */
    private val terrain by lazy { listOf(solid, cutoutMipped, cutout, translucent, tripwire) }
    private val SHADER: class_2960 = class_2960.method_60655("polyplus", "core/lobby_terrain")
    private val HOLOGRAM: class_2960 = class_2960.method_60655("polyplus", "core/lobby_hologram")

    /**
     * A null cutout leaves the ALPHA_CUTOUT define out entirely, and no blend is set, so this
     * compiles as plain opaque terrain.
     */
    private val solid: RenderPipeline by lazy { pipeline("solid", multiDraw = false, cutout = null, translucent = false) }
    private val solidMultiDraw: RenderPipeline by lazy { pipeline("solid_multidraw", multiDraw = true, cutout = null, translucent = false) }
    /**
     * The float becomes the ALPHA_CUTOUT define value, so cutout and cutoutMipped differ only in
     * threshold (0.1 against 0.5) and location.
     */
    private val cutout: RenderPipeline by lazy { pipeline("cutout", multiDraw = false, cutout = 0.1f, translucent = false) }
    private val cutoutMipped: RenderPipeline by lazy { pipeline("cutout_mipped", multiDraw = false, cutout = 0.5f, translucent = false) }
    private val cutoutMultiDraw: RenderPipeline by lazy { pipeline("cutout_multidraw", multiDraw = true, cutout = 0.5f, translucent = false) }

    // the translucent layers carry the alpha cutout define as well
    private val translucent: RenderPipeline by lazy { pipeline("translucent", multiDraw = false, cutout = 0.1f, translucent = true) }
    private val translucentMultiDraw: RenderPipeline by lazy { pipeline("translucent_multidraw", multiDraw = true, cutout = 0.1f, translucent = true) }
    /**
     * Same settings as translucent but its own location, so it is probed and can fail on its own.
     */
    private val tripwire: RenderPipeline by lazy { pipeline("tripwire", multiDraw = false, cutout = 0.1f, translucent = true) }

    /**
     * Built on the entity snippet with culling off and translucent blending, so both faces of a
     * hologram show and blend with what is behind.
     */
    private val hologram by lazy {
        RenderPipeline.builder(RenderPipelinesAccessor.`polyplus$entitySnippet`())
            .withLocation(class_2960.method_60655("polyplus", "pipeline/lobby_hologram"))
            .withVertexShader(HOLOGRAM)
            .withFragmentShader(HOLOGRAM)
            .withCull(false)
            .withSampler("Sampler1")
            .withBlend(BlendFunction.TRANSLUCENT)
            .withUniform("GameTime", class_10789.field_56743)
            .build()
    }

    // per face entity shader, swapped in for the solid entity pipeline
    private val perFaceEntity by lazy {
        RenderPipeline.builder(RenderPipelinesAccessor.`polyplus$entitySnippet`())
            .withLocation(class_2960.method_60655("polyplus", "pipeline/lobby_entity"))
            .withVertexShader(class_2960.method_60655("polyplus", "core/lobby_entity"))
            .withFragmentShader(class_2960.method_60655("polyplus", "core/lobby_entity"))
            .withSampler("Sampler1")
            .withCull(false)
            .build()
    }

    /**
     * Uses the blit_screen vertex shader and neither tests nor writes depth, so drawing it leaves
     * the depth buffer untouched.
     */
    private val lightmap by lazy {
        RenderPipeline.builder()
            .withLocation(class_2960.method_60655("polyplus", "pipeline/lobby_lightmap"))
            .withVertexShader(class_2960.method_60656("core/blit_screen"))
            .withFragmentShader(class_2960.method_60655("polyplus", "core/lobby_lightmap"))
            .withUniform("SkyFactor", class_10789.field_56743)
            .withUniform("BlockFactor", class_10789.field_56743)
            .withUniform("SkyLightColor", class_10789.field_56745)
            .withUniform("DarknessScale", class_10789.field_56743)
            .withUniform("DarkenWorldFactor", class_10789.field_56743)
            .withUniform("BrightnessFactor", class_10789.field_56743)
            .withUniform("LobbyNight", class_10789.field_56746)
            .withVertexFormat(class_290.field_1592, VertexFormat.class_5596.field_27382)
            .withDepthWrite(false)
            .withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
            .build()
    }

    // pipelines that failed to compile, so each is probed and reported only once
    private val failed = ConcurrentHashMap.newKeySet<RenderPipeline>()

    /**
     * Order matters: a known failure is rejected before any probe, and off the render thread a
     * pipeline is accepted unprobed, so it can be returned once before a later render-thread call
     * rejects it.
     */
    private fun usable(pipeline: RenderPipeline): Boolean {
        if (pipeline in failed) return false
        if (!RenderSystem.isOnRenderThread()) return true // can't probe off the render thread
        // A thrown exception and an invalid result both end up as false here.
        val result = runCatching { RenderSystem.getDevice().precompilePipeline(pipeline).isValid }
        if (result.getOrDefault(false)) return true
        // add returns true only for the first insertion, so the warning is logged once even if two
        // calls fail the same pipeline.
        if (failed.add(pipeline)) LOBBY_LOGGER.warn("Lobby pipeline {} failed to compile, falling back to vanilla rendering for it", pipeline.location, result.exceptionOrNull())
        return false
    }

    /**
     * all stops at the first unusable pipeline, so later ones are not probed on that call; off the
     * render thread this is true unless one is already in failed.
     */
    fun compiled(): Boolean = terrain.all { usable(it) }

    // only the overworld realm gets the lobby lightmap
    @JvmStatic fun lightmap(original: RenderPipeline): RenderPipeline =
        if (LobbyScene.terrainActive() && LobbySky.mood.realm == LobbyRealm.OVERWORLD) pick(lightmap, original) else original

    /**
     * An identity match against one vanilla pipeline, so every other entity pipeline passes
     * through unchanged.
     */
    @JvmStatic fun entity(original: RenderPipeline): RenderPipeline =
        // previewing stands in for an active lobby scene
        if (original === class_10799.field_56904 && (previewing || LobbyScene.terrainActive())) pick(perFaceEntity, original) else original

    // entity format pipelines are swapped while a hologram is being drawn
    @JvmStatic fun hologram(original: RenderPipeline): RenderPipeline =
        if (LobbyHologram.drawing && original.vertexFormat === class_290.field_1580 && usable(hologram)) hologram else original

    /**
     * Shared fallback: the lobby pipeline when usable, otherwise the caller's original.
     */
    private fun pick(lobby: RenderPipeline, original: RenderPipeline): RenderPipeline =
        if (usable(lobby)) lobby else original

    /**
     * Layers are matched by equality in order; for example the layer equal to method_23579() maps
     * to cutoutMipped, and if that is in failed the original comes back.
     */
    @JvmStatic fun select(layer: class_1921, original: RenderPipeline): RenderPipeline {
        if (!LobbyScene.terrainActive()) return original
        val lobby = when (layer) {
            class_1921.method_23577() -> solid
            class_1921.method_23579() -> cutoutMipped
            class_1921.method_23581() -> cutout
            class_1921.method_23583() -> translucent
            class_1921.method_29997() -> tripwire
            else -> return original
        }
        return pick(lobby, original)
    }

    /**
     * Every terrain variant shares one vertex and fragment shader and differs only in blend,
     * ALPHA_CUTOUT and location; name "solid" gives polyplus:pipeline/lobby_solid.
     */
    private fun pipeline(name: String, multiDraw: Boolean, cutout: Float?, translucent: Boolean): RenderPipeline {
        val builder = RenderPipeline.builder(RenderPipelinesAccessor.`polyplus$terrainSnippet`())
            .withLocation(class_2960.method_60655("polyplus", "pipeline/lobby_$name"))
            .withVertexShader(SHADER)
            .withFragmentShader(SHADER)
        if (translucent) builder.withBlend(BlendFunction.TRANSLUCENT)
        builder.withUniform("GameTime", class_10789.field_56743)
            .withUniform("LobbyAim", class_10789.field_56743)
        if (cutout != null) {
            builder.withShaderDefine("ALPHA_CUTOUT", cutout)
        }
        val pipeline = builder.build()
        return pipeline
    }
}
