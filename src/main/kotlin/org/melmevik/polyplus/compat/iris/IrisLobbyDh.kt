package org.melmevik.polyplus.compat.iris

import java.lang.reflect.Field
import net.irisshaders.iris.Iris
import org.melmevik.polyplus.api.lobby.LobbyApi
import org.melmevik.polyplus.client.lobby.LOBBY_LOGGER
import org.melmevik.polyplus.compat.Mods

/**
 * Keeps Distant Horizons out of the frame while the lobby pipeline is built or renders. Iris's DH compat internals
 * (the `dhEnabled` toggle and the DHCompat surface) are reached reflectively, so a missing or changed Iris build
 * degrades to a no-op instead of failing.
 *
 * [bind] supplies the lobby-pipeline test and the build flag; [engaged] and [frameCheck] answer from them.
 */
object IrisLobbyDh {
    private const val DH_COMPAT = "net.irisshaders.iris.compat.dh.DHCompat"
    private const val PIPELINE = "net.irisshaders.iris.pipeline.IrisRenderingPipeline"
    private const val DH_INTERNAL = "net.irisshaders.iris.compat.dh.DHCompatInternal"

    /**
     * Resolved once. A missing class or field leaves null, and frameCheck then returns null
     * instead of Iris's toggle.
     */
    private val dhEnabled: Field? by lazy {
        try {
            // frameCheck reads this with a null receiver, which works only for a static field;
            // otherwise that read fails and yields null.
            Class.forName(DH_INTERNAL).getDeclaredField("dhEnabled").apply { isAccessible = true }
        } catch (e: Throwable) {
            null
        }
    }

    /** Set by [bind]. */
    @Volatile
    private var lobbyPipeline: (Any) -> Boolean = { false }

    @Volatile
    private var building: () -> Boolean = { false }

    /** One-time shape probe, a WARN line names what a stale jar is missing rather than failing silently. */
    private var checked = false

    @JvmStatic
    fun bind(isLobbyPipeline: (Any) -> Boolean, isBuilding: () -> Boolean) {
        // Both hooks are volatile, so threads that call engaged or frameCheck see the newly bound
        // lambdas without locking.
        lobbyPipeline = isLobbyPipeline
        building = isBuilding
        // Runs on every bind, but the checked flag limits the probe to one run.
        check()
    }

    @JvmStatic
    fun isLobbyPipeline(pipeline: Any?): Boolean = pipeline != null && lobbyPipeline(pipeline)

    @JvmStatic
    fun isBuilding(): Boolean = building()

    /**
     * True while DH must stay out of the frame: a build is in flight, or the lobby is rendering and the current Iris
     * pipeline is the lobby pipeline.
     */
    @JvmStatic
    fun engaged(): Boolean = building() || LobbyApi.isRendering() &&
        isLobbyPipeline(Iris.getPipelineManager().pipelineNullable)

    /**
     * Per-frame DH decision: null when neither a build is running nor the lobby is rendering, false while [engaged],
     * otherwise Iris's own `dhEnabled` toggle, or null when it cannot be read.
     */
    @JvmStatic
    fun frameCheck(): Boolean? {
        // Outside a build and outside lobby rendering there is nothing to decide, so null is
        // returned.
        if (!building() && !LobbyApi.isRendering()) return null
        // The lobby override wins over whatever Iris's own toggle says.
        if (engaged()) return false
        val field = dhEnabled ?: return null
        // A failed read also gives null, not false.
        return runCatching { field.getBoolean(null) }.getOrNull()
    }

    /**
     * One-time probe of the Iris DistantHorizons compat surface: the DHCompat constructor, its dhPresent field,
     * checkFrame and hasRenderingEnabled, so a mismatched build warns instead of silently leaving a DH compile path
     * open.
     */
    @Synchronized
    private fun check() {
        // checked is set before probing, so a throwing probe is never retried. Without Distant
        // Horizons, checked stays false.
        if (checked || !Mods.distantHorizons) return
        checked = true
        val compat = try {
            val clazz = Class.forName(DH_COMPAT)
            buildList {
                // Each member is probed separately so the warning lists every missing one. This
                // probe also fails when the pipeline class is absent.
                if (runCatching { clazz.getDeclaredConstructor(Class.forName(PIPELINE), Boolean::class.javaPrimitiveType) }.isFailure) {
                    add("DHCompat(IrisRenderingPipeline, boolean)")
                }
                if (runCatching { clazz.getDeclaredField("dhPresent") }.isFailure) add("dhPresent")
                if (runCatching { clazz.getDeclaredMethod("checkFrame") }.isFailure) add("checkFrame")
                if (runCatching { clazz.getDeclaredMethod("hasRenderingEnabled") }.isFailure) add("hasRenderingEnabled")
            }
        } catch (e: Throwable) {
            // The class itself is missing, so one entry replaces the member list.
            listOf("DHCompat")
        }
        if (compat.isNotEmpty()) {
            LOBBY_LOGGER.warn("Iris Distant Horizons lobby hooks missing ({}), the lobby pipeline may build DH programs", compat.joinToString())
        }
    }
}
