/*
 * Records capabilities seen at runtime and fans Iris pipeline lifecycle events out to registered
 * listeners. Capabilities go into one concurrent set read by hasSeen and observed. Listeners sit
 * in a copy-on-write list, so dispatch iterates a snapshot while others register or leave. Each
 * listener call and the ringInPost supplier is guarded, so a throwing hook is logged once and the
 * rest still run.
 */
package org.melmevik.polyplus.compat.iris

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.function.BooleanSupplier
import net.irisshaders.iris.pipeline.IrisRenderingPipeline
import org.melmevik.polyplus.client.lobby.LOBBY_LOGGER
import org.melmevik.polyplus.client.lobby.shader.Capability

internal object IrisHooks {
    private val seen: MutableSet<Capability> = ConcurrentHashMap.newKeySet()

    /**
     * Owners whose failure was already logged; the set's add returns false for a repeat, which
     * silences later warnings from the same owner.
     */
    private val reported: MutableSet<Any> = ConcurrentHashMap.newKeySet()

    @JvmStatic
    fun seen(capability: Capability) {
        seen.add(capability)
    }

    @JvmStatic
    fun hasSeen(capability: Capability): Boolean = capability in seen

    fun observed(): Set<Capability> = seen.toSet()

    private val lifecycles = CopyOnWriteArrayList<IrisLobbyLifecycle>()

    @JvmStatic
    fun addLifecycle(lifecycle: IrisLobbyLifecycle) {
        // addIfAbsent keeps one entry per listener, so registering it twice never makes it hear an
        // event twice.
        lifecycles.addIfAbsent(lifecycle)
    }

    @JvmStatic
    fun removeLifecycle(lifecycle: IrisLobbyLifecycle) {
        lifecycles.remove(lifecycle)
    }

    @JvmStatic
    @Volatile
    var ringInPost: BooleanSupplier? = null

    internal fun ring(fallback: Boolean): Boolean = ask(ringInPost, fallback)

    internal fun beforeBuild() = each { it.beforeBuild() }

    internal fun built(pipeline: IrisRenderingPipeline) = each { it.built(pipeline) }

    internal fun switched(lobby: Boolean) = each { it.switched(lobby) }

    internal fun released(pipeline: IrisRenderingPipeline) = each { it.released(pipeline) }

    private fun ask(provider: BooleanSupplier?, fallback: Boolean): Boolean {
        // With no supplier set, ring(true) returns true unchanged; a supplier that throws also
        // yields the fallback.
        if (provider == null) return fallback
        return try {
            provider.asBoolean
        } catch (t: Throwable) {
            report(provider, t)
            fallback
        }
    }

    private inline fun each(action: (IrisLobbyLifecycle) -> Unit) {
        if (lifecycles.isEmpty()) return
        for (lifecycle: IrisLobbyLifecycle in lifecycles) {
            try {
                action(lifecycle)
            } catch (t: Throwable) {
                report(lifecycle, t)
            }
        }
    }

    // Logs a failure only once per failing owner.
    private fun report(owner: Any, error: Throwable) {
        if (reported.add(owner)) {
            LOBBY_LOGGER.warn("Iris lobby hook {} failed", owner, error)
        }
    }
}
