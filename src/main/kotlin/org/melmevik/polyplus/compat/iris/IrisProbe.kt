package org.melmevik.polyplus.compat.iris

import org.melmevik.polyplus.client.lobby.LOBBY_LOGGER
import org.melmevik.polyplus.client.lobby.shader.LobbyShaderBridge
import org.melmevik.polyplus.mixin.PolyPlusMixinPlugin

/**
 * Probes the Iris classes and members the lobby shader bridge depends on.
 * Each signal is probed once; a probe that throws marks its signal as
 * unavailable and logs a warning, so the bridge degrades instead of failing later.
 */
object IrisProbe {

    private const val ROOT = "net.irisshaders.iris"
    private const val NAMESPACED_ID = "$ROOT.shaderpack.materialmap.NamespacedId"

    /**
     * Lazy, so the probe runs once on first read and its result, including a failure and its
     * single warning, is cached.
     */
    val pipelineSlot: Boolean by lazy {
        available("pipeline slot", ::probePipelineSlot)
    }
    val bufferGuard: Boolean by lazy {
        available("shader storage buffer guard", ::probeBufferGuard)
    }

    /** Full lobby pipeline: needs both the pipeline slot and the buffer guard. */
    val lobbyPipeline: Boolean get() = pipelineSlot && bufferGuard

    /** The Iris lobby bridge when the Iris compat is enabled and its pack query
     *  resolves, otherwise null.  Installs the lobby pipelines before returning it. */
    fun bridge(): LobbyShaderBridge? {
        // Checked first so a disabled compat never loads Iris classes or logs probe warnings.
        if (!PolyPlusMixinPlugin.compatEnabled("iris")) return null
        // Unlike the lazy signals, this probe runs on every call, so a failing pack query warns
        // each time.
        if (available("pack query", ::probePack)) {
            IrisLobbyPipelines.install()
            return IrisLobbyBridge
        }
        return null
    }

    /** Shell check for the pack query the lobby shaders are resolved against. */
    private fun probePack() {
        Class.forName("$ROOT.Iris").getMethod("getCurrentPack")
    }

    private fun probePipelineSlot() {
        val namespacedId = Class.forName(NAMESPACED_ID)
        // Throws NoSuchMethodException if the method is missing
        Class.forName("$ROOT.pipeline.PipelineManager").getMethod("preparePipeline", namespacedId)

        val programSet = Class.forName("$ROOT.shaderpack.programs.ProgramSet")
        Class.forName("$ROOT.pipeline.IrisRenderingPipeline").getConstructor(programSet)
        Class.forName("$ROOT.shaderpack.ShaderPack").getMethod("getProgramSet", namespacedId)

        Class.forName("$ROOT.shaderpack.DimensionId").getField("OVERWORLD")

        // Reached only after every reflective lookup above has succeeded.
        IrisAccess.resolvePipelineSlot()
    }

    private fun probeBufferGuard() {
        Class.forName("$ROOT.gl.buffer.ShaderStorageBufferHolder").getMethod("setupBuffers")
        IrisAccess.resolveBufferGuard()
    }

    private fun available(what: String, probe: () -> Unit): Boolean {
        return try {
            probe()
            true
        } catch (e: Throwable) {
            LOBBY_LOGGER.warn("Iris {} unavailable, lobby shader bridge degrades: {}", what, e.toString())
            false
        }
    }
}
