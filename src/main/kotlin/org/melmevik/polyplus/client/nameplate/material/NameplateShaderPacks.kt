/*
 * Tracks whether an Iris shader pack is active and hands nameplate rendering decisions to a
 * NameplatePackGate. probe feeds the gate the pack-in-use flag once per frame, state combines that
 * cached flag with a live shadow-pass query, and the other static methods only delegate to the
 * gate.
 */
package org.melmevik.polyplus.client.nameplate.material

import net.fabricmc.loader.api.FabricLoader
import net.irisshaders.iris.api.v0.IrisApi
import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.compat.iris.IrisPackTarget

/**
 * Shader-pack awareness for nameplate effects. Reads Iris for whether a pack is in use and
 * hands the rest to [NameplatePackGate].
 */
object NameplateShaderPacks {
    private val LOGGER = LogManager.getLogger("PolyPlus/Nameplates")

    /** [state] values: no pack, a pack's main pass, a pack's shadow pass. */
    const val NONE = 0
    const val MAIN = 1
    const val SHADOW = 2

    /**
     * The lambdas read packTarget and surface only when the gate calls them, so the lazy Iris
     * lookup waits until first use.
     */
    private val gate = NameplatePackGate(
        { NameplateMaterials.packTarget },
        { surface },
        ::reportFailure,
    )

    /** The pack's text target, resolved once; null without Iris. */
    private val surface: NameplatePackSurface? by lazy { if (iris) IrisPackTarget else null }

    private val iris: Boolean by lazy {
        if (!FabricLoader.getInstance().isModLoaded("iris")) {
            return@lazy false
        }
        try {
            // Reading a field forces the Iris API classes to link. A LinkageError marks Iris
            // unusable, and because the lazy value is cached, it is logged only once.
            IrisApi.getInstance().minorApiRevision >= 0
        } catch (e: LinkageError) {
            LOGGER.warn("Iris is installed but its API could not be read; nameplate effects draw on the CPU under shader packs", e)
            false
        }
    }

    /**
     * The MIN_VALUE start makes the first probe always run, unless a caller passes MIN_VALUE as
     * its frame.
     */
    private var probedFrame = Int.MIN_VALUE

    /** Reads whether a pack is in use, at most once per frame. */
    @JvmStatic
    fun probe(frame: Int) {
        if (probedFrame == frame) return
        probedFrame = frame
        gate.update(packInUse())
    }

    /**
     * The frame's state:
     * - [NONE]: no pack.
     * - [MAIN]: a pack is on, outside its shadow pass.
     * - [SHADOW]: a pack is on and rendering its shadow pass.
     */
    @JvmStatic
    fun state(): Int {
        // Uses the flag from the last probe, so the result lags until probe runs that frame, while
        // the shadow pass is queried on every call.
        if (!gate.packInUse) return NONE
        return if (shadowPass()) SHADOW else MAIN
    }

    @JvmStatic
    fun gpuAllowed(): Boolean = gate.gpuAllowed()

    @JvmStatic
    fun redirecting(): Boolean = gate.redirecting()

    @JvmStatic
    fun fogOff(): Boolean = gate.fogOff()

    @JvmStatic
    fun unlockBlend(pipeline: Any?) = gate.unlockBlend(pipeline)

    @JvmStatic
    fun redirect(pipeline: Any?) = gate.redirect(pipeline)

    @JvmStatic
    fun restore() = gate.restore()

    @JvmStatic
    fun targetFailed(e: Throwable) = gate.fail(e)

    private fun reportFailure(error: Throwable) {
        LOGGER.warn("Nameplate effects could not draw into the shader pack's text target; they draw on the CPU while a pack is on", error)
    }

    private fun packInUse(): Boolean {
        if (!iris) return false
        return try {
            // Runtime exceptions from Iris count as no pack instead of propagating into rendering.
            IrisApi.getInstance().isShaderPackInUse
        } catch (e: RuntimeException) {
            false
        }
    }

    private fun shadowPass(): Boolean {
        if (!iris) return false
        return try {
            IrisApi.getInstance().isRenderingShadowPass
        } catch (e: RuntimeException) {
            false
        }
    }
}
