/*
 * Keeps a registry of lobby listeners and forwards scene events to each one, catching any
 * throwable so one failing listener does not stop the rest. A failure is logged only the first
 * time for its owner, until remove clears that mark; run applies the same guard to a lone
 * callback, keyed by the callback itself.
 */
package org.melmevik.polyplus.client.lobby

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import net.minecraft.class_638
import org.melmevik.polyplus.api.lobby.LobbyListener

internal object LobbyEvents {
    /**
     * Copy-on-write, so a listener added or removed during dispatch does not disturb the iteration
     * in progress.
     */
    private val listeners = CopyOnWriteArrayList<LobbyListener>()

    // Owners whose failure has already been logged, so each is reported only once.
    private val reported: MutableSet<Any> = ConcurrentHashMap.newKeySet()

    fun add(listener: LobbyListener) {
        listeners.addIfAbsent(listener)
    }

    fun remove(listener: LobbyListener) {
        listeners.remove(listener)
        // Clearing the mark lets a listener that is added again later be logged again.
        reported.remove(listener)
    }

    fun run(callback: Runnable) = guard(callback) { callback.run() }

    fun built(level: class_638) = each { it.onSceneBuilt(level) }

    fun swapIn(level: class_638) = each { it.onSwapIn(level) }

    fun swapOut(level: class_638) = each { it.onSwapOut(level) }

    fun ended() = each { it.onSceneEnded() }

    private inline fun each(action: (LobbyListener) -> Unit) {
        if (listeners.isEmpty()) return
        for (listener in listeners) {
            try {
                action(listener)
            } catch (throwable: Throwable) {
                if (reported.add(listener)) LOBBY_LOGGER.warn("Lobby listener {} failed", listener, throwable)
            }
        }
    }

    private inline fun guard(owner: Any, action: () -> Unit) {
        try {
            action()
        } catch (throwable: Throwable) {
            if (reported.add(owner)) LOBBY_LOGGER.warn("Lobby listener {} failed", owner, throwable)
        }
    }
}
