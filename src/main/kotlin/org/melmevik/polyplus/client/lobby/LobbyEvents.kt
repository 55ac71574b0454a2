/*
 * Sends scene lifecycle callbacks to registered listeners and isolates each call, so one failing
 * listener cannot stop the others. The copy-on-write list lets adding or removing during dispatch
 * leave the current loop's snapshot intact. The reported set keeps failures quiet after the first
 * one per owner. The remove method clears that mark, so a listener added again logs its next
 * failure.
 */
package org.melmevik.polyplus.client.lobby

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

import net.minecraft.client.multiplayer.ClientLevel

import org.melmevik.polyplus.api.lobby.LobbyListener

object LobbyEvents {
    private val listeners = CopyOnWriteArrayList<LobbyListener>()
    private val reported: MutableSet<Any> = ConcurrentHashMap.newKeySet()

    fun add(listener: LobbyListener) {
        // Duplicates are ignored, so each listener gets each event once.
        listeners.addIfAbsent(listener)
    }

    fun remove(listener: LobbyListener) {
        listeners.remove(listener)
        reported.remove(listener)
    }

    fun built(level: ClientLevel) = each { it.onSceneBuilt(level) }

    fun swapIn(level: ClientLevel) = each { it.onSwapIn(level) }

    fun swapOut(level: ClientLevel) = each { it.onSwapOut(level) }

    fun ended() = each { it.onSceneEnded() }

    fun run(callback: Runnable) = guard(callback) { callback.run() }

    private fun each(action: (LobbyListener) -> Unit) {
        for (listener in listeners) guard(listener) { action(listener) }
    }

    // Swallows failures, logging only the first one per owner.
    private fun guard(owner: Any, action: () -> Unit) {
        runCatching(action).onFailure { error ->
            if (reported.add(owner))
                LOBBY_LOGGER.warn("Lobby listener {} failed", owner, error)
        }
    }

}
