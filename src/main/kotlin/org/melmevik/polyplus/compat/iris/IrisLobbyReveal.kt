package org.melmevik.polyplus.compat.iris

import java.util.concurrent.ConcurrentHashMap
import org.melmevik.polyplus.client.lobby.LOBBY_LOGGER
import org.melmevik.polyplus.client.lobby.shader.LobbyRevealGlsl

/**
 * `TERRAIN_REVEAL`'s wiring: while a lobby build is running, rewrites each program's vertex and fragment sources
 * through [LobbyRevealGlsl].
 *
 * Each program's outcome is recorded, and [ready] only turns true once every planned program hit: until then the
 * reveal stays off as a whole rather than half applied. [reset] forgets the recorded outcomes.
 */
object IrisLobbyReveal {

    /**
     * Keyed by program name, and the latest outcome overwrites earlier ones. Unnamed programs
     * share one entry.
     */
    private val programs = ConcurrentHashMap<String, Boolean>()
    /**
     * reset leaves this set alone, so each warning is logged at most once per process.
     */
    private val reported: MutableSet<String> = ConcurrentHashMap.newKeySet()

    @Volatile
    private var ready: Boolean = false

    /** Rewritten vertex source, the program's own source when ineligible. */
    @JvmStatic
    fun vertex(name: String?, vertex: String?, geometry: String?, tessControl: String?, tessEval: String?, fragment: String?): String? {
        if (!IrisLobbyBuild.isBuilding()) return vertex
        // The vertex and fragment hooks each plan separately, so a program is planned once per
        // stage.
        val plan = plan(name, vertex, geometry, tessControl, tessEval, fragment)
        return plan?.vertex ?: vertex
    }

    /** Rewritten fragment source, the program's own source when ineligible. */
    @JvmStatic
    fun fragment(name: String?, vertex: String?, geometry: String?, tessControl: String?, tessEval: String?, fragment: String?): String? {
        if (!IrisLobbyBuild.isBuilding()) return fragment
        val plan = plan(name, vertex, geometry, tessControl, tessEval, fragment)
        return plan?.fragment ?: fragment
    }

    /** Whether at least one program was planned and every planned program hit. */
    @JvmStatic
    fun ready(): Boolean = ready

    @JvmStatic
    fun reset() {
        programs.clear()
        ready = false
    }

    private fun refresh() {
        // An empty map reads as not ready, so a build that planned nothing never enables the
        // reveal.
        ready = programs.isNotEmpty() && programs.values.all { it }
    }

    private fun plan(
        name: String?,
        vertex: String?,
        geometry: String?,
        tessControl: String?,
        tessEval: String?,
        fragment: String?,
    ): LobbyRevealGlsl.Plan? {
        // Every null name maps to this key, so one miss among unnamed programs fails them all.
        val program = name ?: "unnamed"
        val plan = try {
            LobbyRevealGlsl.plan(vertex, geometry, tessControl, tessEval, fragment)
        } catch (error: Throwable) {
            // A rewriter failure keeps the program's original source and the reveal off
            programs[program] = false
            refresh()
            if (reported.add("$program/error")) {
                LOBBY_LOGGER.warn("Iris lobby reveal failed for {}, TERRAIN_REVEAL unavailable", program, error)
            }
            null
        } ?: return null
        programs[program] = plan.hit
        refresh()
        // Report each missed seam once per program
        plan.miss?.let {
            // The key includes the miss text, so different misses in one program each log once.
            if (reported.add("$program/$it")) {
                LOBBY_LOGGER.warn("Iris lobby reveal missed in {}: {}, TERRAIN_REVEAL unavailable", program, it)
            }
        }
        return plan
    }

}
