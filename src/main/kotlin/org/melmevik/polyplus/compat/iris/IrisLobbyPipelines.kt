package org.melmevik.polyplus.compat.iris

import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap

import kotlin.jvm.JvmField

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
import net.irisshaders.iris.Iris
import net.irisshaders.iris.gl.buffer.ShaderStorageBuffer
import net.irisshaders.iris.pipeline.IrisRenderingPipeline
import net.irisshaders.iris.pipeline.PipelineManager
import net.irisshaders.iris.pipeline.WorldRenderingPipeline
import net.irisshaders.iris.shaderpack.DimensionId
import net.irisshaders.iris.shaderpack.ShaderPack
import net.irisshaders.iris.shaderpack.materialmap.NamespacedId
import net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings
import net.minecraft.class_310
import net.minecraft.class_638
import org.lwjgl.opengl.GL15C
import org.melmevik.polyplus.api.lobby.LobbyApi
import org.melmevik.polyplus.api.lobby.LobbyListener
import org.melmevik.polyplus.client.lobby.LobbyCompat
import org.melmevik.polyplus.client.lobby.LOBBY_LOGGER
import org.melmevik.polyplus.client.lobby.shader.Capability

/**
 * Owns the Iris pipeline the lobby renders through and routes the lobby's dimension to it
 * while the overlay is swapped in.
 */
internal object IrisLobbyPipelines {
    /** The dimension id the lobby pipeline is registered under. */
    private val LOBBY = NamespacedId("polyplus", "lobby")

    /** [build] tries twice: patched, then plain. */
    private const val ATTEMPTS = 2

    /** Consecutive route failures before the lobby compat stands down for good. */
    private const val MAX_FAILURES = 3

    private const val NANOS_PER_MILLI = 1_000_000L

    @JvmField @Volatile var armed = true

    @JvmField @Volatile var building = false

    @Volatile private var patchAllowed = true

    private val reported = ConcurrentHashMap.newKeySet<String>()

    private var lobby: IrisRenderingPipeline? = null
    private var builtFor: ShaderPack? = null
    private var gaveUpFor: ShaderPack? = null
    private var patched = false

    private var home: WorldRenderingPipeline? = null
    private var routed = false
    private var swapped = false
    private var scene = false
    private var releasePending = false
    private var installed = false
    private var broken = false
    private var failures = 0

    /** Handle to Iris's private buffer destroy, or null when it cannot be reached. */
    private val destroyBuffer: MethodHandle? by lazy {
        // Any reflection failure yields null, and discarding then falls back to glDeleteBuffers.
        runCatching {
            val method = ShaderStorageBuffer::class.java.getDeclaredMethod("destroy")
            method.isAccessible = true
            MethodHandles.lookup().unreflect(method)
        }.getOrNull()
    }

    init {
        // These lambdas let the uniform, build and DH hooks read the build state live.
        IrisLobbyUniforms.buildFlag = IrisBuildFlag { building }
        IrisLobbyBuild.wire { patching() }
        IrisLobbyDh.bind(::isLobbyPipeline) { building }
    }

    private val listener =
        object : LobbyListener {
            override fun onSceneBuilt(level: class_638) {
                scene = true
                releasePending = false
                armed = true
                prewarm()
            }

            override fun onSwapIn(level: class_638) {
                swapped = true
                scene = true
                armed = true
            }

            override fun onSwapOut(level: class_638) {
                swapped = false
            }

            override fun onSceneEnded() {
                // Released on the next client tick rather than here.
                scene = false
                releasePending = true
                armed = true
            }
        }

    /** True while a lobby pipeline build is in flight and Iris's build hooks should apply ours. */
    @JvmStatic
    fun patching(): Boolean = building && patchAllowed

    /** True for the pipeline instance this mod built. */
    @JvmStatic
    fun isLobbyPipeline(pipeline: Any?): Boolean = pipeline != null && pipeline === lobby

    fun engaged(): Boolean = routed && lobby != null

    fun lobbyPatched(): Boolean = patched && lobby != null

    /** Whether the lobby pipeline was given up for this pack or routing has stood down. */
    fun gaveUp(): Boolean = gaveUpFor != null || broken

    @Synchronized
    fun install() {
        // Idempotent and synchronized, since route calls it on every routed frame.
        if (installed) return
        installed = true
        LobbyApi.addListener(listener)
        // Releases deferred by onSceneEnded run here, at the end of the next client tick.
        ClientTickEvents.END_CLIENT_TICK.register {
            if (releasePending) releaseNow()
        }
    }

    /**
     * Remaps a resolved dimension to the lobby pipeline, or leaves it alone. A failure leaves the
     * dimension as resolved; MAX_FAILURES in a row stand the lobby compat down for good.
     */
    @JvmStatic
    fun route(
        manager: Any,
        dimension: NamespacedId,
    ): NamespacedId =
        if (broken) {
            armed = false
            dimension
        } else {
            // Any success resets the count, so only consecutive failures add up. Fail, fail,
            // succeed, fail leaves failures at 1.
            runCatching { routeChecked(manager, dimension).also { failures = 0 } }
                .getOrElse {
                    // From the third straight failure on, route hands back the resolved dimension
                    // unchanged for the rest of the session.
                    if (++failures >= MAX_FAILURES) {
                        broken = true
                        armed = false
                    }
                    report("route", it)
                    dimension
                }
        }

    /*
     * Routes to LOBBY while the overlay is swapped in; otherwise releases the lobby pipeline when
     * due and hands back to the real dimension's pipeline.
     */
    private fun routeChecked(
        manager: Any,
        dimension: NamespacedId,
    ): NamespacedId {
        install()
        IrisHooks.seen(Capability.LOBBY_PIPELINE)
        if (!IrisProbe.lobbyPipeline) {
            armed = false
            return dimension
        }
        val pm = manager as PipelineManager

        // Not swapped in: the real dimension decides routing.
        if (!swapped) {
            val real = IrisAccess.pipelines(pm)[dimension] as WorldRenderingPipeline?
            // Release when one is pending or no scene is up.
            val released = (releasePending || !scene) && release(pm)
            // leave already rebinds, so a separate rebind is needed only when nothing was routed
            // but a pipeline was torn down.
            if (routed) leave(pm, real) else if (released) rebind(real)
            armed = scene || lobby != null
            return dimension
        }

        val pipeline =
            ensure(pm) ?: run {
                // No lobby pipeline: fall back to the real dimension's pipeline.
                if (routed) leave(pm, IrisAccess.pipelines(pm)[dimension] as WorldRenderingPipeline?)
                return dimension
            }

        if (!routed) {
            // The lobby itself is never kept as home, so leaving can't rebind back to it.
            home = IrisAccess.pipeline(pm).takeIf { it !== pipeline }
            routed = true
            rebind(pipeline)
            IrisHooks.switched(true)
        }
        return LOBBY
    }

    /** Builds the lobby pipeline ahead of the swap-in. */
    fun prewarm() {
        val pm = manager() ?: return
        runCatching {
            keepDimension(pm)
            ensure(pm)
        }.onFailure { report("prewarm", it) }
    }

    fun releaseNow() {
        val pm = manager() ?: return
        runCatching { release(pm) }.onFailure { report("release", it) }
    }

    private fun manager(): PipelineManager? =
        if (!IrisProbe.lobbyPipeline) {
            null
        } else {
            Iris.getPipelineManager()
        }

    /** Fills Iris's tracked dimension with any real dimension when it is unset. */
    private fun keepDimension(pm: PipelineManager) {
        if (Iris.lastDimension != null) return
        // LOBBY is skipped so Iris's tracked dimension is never the lobby's own id.
        val dim = IrisAccess.pipelines(pm).keys.firstOrNull { it != LOBBY } ?: return
        Iris.lastDimension = dim
    }

    private fun ensure(pm: PipelineManager): IrisRenderingPipeline? {
        val pack = Iris.getCurrentPack().orElse(null)
        lobby?.let {
            // Reused only for the same pack instance and while Iris still maps it under LOBBY.
            // Anything else tears it down before a rebuild.
            if (pack != null && builtFor === pack && IrisAccess.pipelines(pm)[LOBBY] === it) return it
            release(pm)
        }
        // A pack that failed both attempts is not retried until the current pack changes.
        if (pack == null || gaveUpFor === pack) return null
        return build(pm, pack)
    }

    private fun build(
        pm: PipelineManager,
        pack: ShaderPack,
    ): IrisRenderingPipeline? {
        val buffers = IrisAccess.activeBuffers()
        // Identity-based, so only the exact buffer objects present before the build count as
        // preexisting, whatever their equals does.
        val preexisting = Collections.newSetFromMap(IdentityHashMap<ShaderStorageBuffer, Boolean>())
        preexisting.addAll(buffers)
        IrisHooks.beforeBuild()
        val started = System.nanoTime()

        var result: Result<IrisRenderingPipeline>? = null
        for (attempt in 0 until ATTEMPTS) {
            // A success on the patched first attempt skips the plain second one. The plain attempt
            // runs only after the patched one has failed.
            if (result?.isSuccess == true) break
            val patch = attempt == 0
            IrisLobbyReveal.reset()
            building = true
            patchAllowed = patch
            result = try {
                runCatching { IrisRenderingPipeline(pack.getProgramSet(DimensionId.OVERWORLD)) }
            } finally {
                building = false
                patchAllowed = true
            }
            result.onSuccess { patched = patch; if (IrisLobbyUniforms.available()) IrisHooks.seen(Capability.WAVE_UNIFORM) }
            result.onFailure {
                // A half-built pipeline has registered GL buffers that now belong to nothing.
                discardBuffers(buffers, preexisting)
                rebind(IrisAccess.pipeline(pm))
                report(if (patch) "build" else "build unpatched", it)
            }
        }
        val built =
            result?.getOrNull() ?: run {
                gaveUpFor = pack
                LOBBY_LOGGER.warn("Iris lobby pipeline unavailable for this pack, the lobby uses the shared pipeline")
                return null
            }

        // Registered in Iris's map so that routing to LOBBY resolves to this pipeline.
        IrisAccess.pipelines(pm)[LOBBY] = built
        lobby = built
        builtFor = pack
        gaveUpFor = null
        // Cleared so the next swapped-in route records home and rebinds to the new pipeline.
        routed = false
        // Restores the storage buffer setup of whatever pipeline Iris currently has after
        // construction.
        rebind(IrisAccess.pipeline(pm))
        IrisHooks.built(built)
        reloadChunksIfNeeded()
        // For example, 2_500_000_000 ns elapsed divided by 1_000_000 logs 2500 ms.
        val millis = (System.nanoTime() - started) / NANOS_PER_MILLI
        LOBBY_LOGGER.info("Iris lobby pipeline built in {} ms ({})", millis, if (patched) "patched" else "unpatched")
        return built
    }

    private fun reloadChunksIfNeeded() {
        if (!WorldRenderingSettings.INSTANCE.isReloadRequired()) return
        val mc = class_310.method_1551()
        // Chunks are reloaded only with no world loaded or while the lobby is swapped in.
        if (mc.field_1687 == null || swapped) {
            LobbyCompat.levelSink(mc).method_3279()
        }
    }

    private fun leave(
        pm: PipelineManager,
        next: WorldRenderingPipeline?,
    ) {
        routed = false
        // The real dimension's pipeline wins; home is used only when it is still in Iris's map.
        val back = next ?: home?.takeIf { alive(pm, it) }
        rebind(back)
        IrisHooks.switched(false)
    }

    /** Returns whether a lobby pipeline was torn down. */
    private fun release(pm: PipelineManager): Boolean {
        releasePending = false
        val pipeline =
            lobby ?: run {
                armed = scene || swapped
                return false
            }
        // If Iris no longer maps it under LOBBY, Iris already dropped it, so it must not be
        // destroyed again.
        val owned = IrisAccess.pipelines(pm)[LOBBY] === pipeline
        if (owned) IrisAccess.pipelines(pm).remove(LOBBY)

        val back = home?.takeIf { alive(pm, it) }
        // Iris's current pipeline is replaced only when it is the lobby one. It falls back to home
        // only if home is still mapped, otherwise to null.
        if (IrisAccess.pipeline(pm) === pipeline) IrisAccess.setPipeline(pm, back)

        lobby = null
        builtFor = null
        patched = false
        home = null
        IrisDepthModel.reset()
        IrisHooks.released(pipeline)
        // Only destroyed here while Iris still holds it under LOBBY.
        if (owned) runCatching { pipeline.destroy() }.onFailure { report("destroy", it) }
        runCatching { IrisAccess.evictOverrides(pipeline) }.onFailure { report("evict", it) }
        if (routed) {
            routed = false
            IrisHooks.switched(false)
        }
        rebind(IrisAccess.pipeline(pm))
        armed = scene || swapped
        LOBBY_LOGGER.info("Iris lobby pipeline released{}", if (owned) "" else " (already destroyed by Iris)")
        return true
    }

    /** Whether the pipeline is still held in Iris's pipeline map. */
    private fun alive(
        pm: PipelineManager,
        pipeline: WorldRenderingPipeline,
    ): Boolean = IrisAccess.pipelines(pm).values.any { it === pipeline }

    private fun rebind(pipeline: WorldRenderingPipeline?) {
        // Only Iris pipelines carry storage buffers to set up again.
        if (pipeline !is IrisRenderingPipeline) return
        val buffers = IrisAccess.storageBuffers(pipeline) ?: return
        runCatching { buffers.setupBuffers() }.onFailure { report("rebind", it) }
    }

    /** Frees the shader storage buffers a failed build left behind. */
    private fun discardBuffers(
        buffers: MutableList<ShaderStorageBuffer>,
        preexisting: Set<ShaderStorageBuffer>,
    ) {
        val mine = buffers.filterNot { it in preexisting }
        for (buffer in mine) {
            buffers.remove(buffer)
            val destroy = destroyBuffer
            runCatching {
                // Without the reflective handle, the GL buffer is deleted by id instead.
                if (destroy != null) destroy.invoke(buffer) else GL15C.glDeleteBuffers(buffer.id)
            }.onFailure { report("discard", it) }
        }
    }

    private fun report(
        what: String,
        error: Throwable,
    ) {
        // Each failure kind is logged once for the lifetime of this object; repeats stay silent.
        if (reported.add(what)) LOBBY_LOGGER.warn("Iris lobby pipeline {} failed", what, error)
    }
}
