package org.melmevik.polyplus.client.lobby

import net.minecraft.class_638
import org.melmevik.polyplus.api.lobby.LobbyHandle
import org.melmevik.polyplus.api.lobby.LobbyInputs
import org.melmevik.polyplus.api.lobby.LobbyMode
import org.melmevik.polyplus.api.lobby.LobbyPhase
import java.util.OptionalDouble

/**
 * One lobby presentation, backing a [LobbyHandle]. It captures the [mode] it was started with and
 * tracks its own visibility plus the lobby-phase lifecycle. A standalone session starts visible.
 */
internal class LobbySession(
    val mode: LobbyMode,
    val inputs: LobbyInputs?,
) : LobbyHandle {

    /**
     * Only a standalone session starts visible; an embedded one starts hidden.
     */
    @Volatile
    private var visibleState: Boolean = mode == LobbyMode.STANDALONE

    /** Starts false; flips true once the session [finish]es. */
    @Volatile
    var ended: Boolean = false
        private set

    /** Phase reported by [phase] once the session has ended. */
    private var finalPhase: LobbyPhase = LobbyPhase.IDLE

    private var built = false
    private val builtCallbacks = ArrayList<Runnable>()
    private val endedCallbacks = ArrayList<Runnable>()

    val visible: Boolean get() = visibleState

    val embedded: Boolean get() = mode == LobbyMode.EMBEDDED

    override fun level(): class_638? = if (ended) null else LobbyScene.levelOf(this)

    override fun phase(): LobbyPhase = if (ended) finalPhase else LobbyScene.apiPhase()

    override fun onBuilt(callback: Runnable) {
        // After the session ends, built callbacks are dropped without running.
        if (!ended) {
            if (built) LobbyEvents.run(callback) else builtCallbacks.add(callback)
        }
    }

    override fun onEnded(callback: Runnable) {
        if (ended) LobbyEvents.run(callback) else endedCallbacks.add(callback)
    }

    override fun setVisible(visible: Boolean) {
        visibleState = visible
    }

    override fun fov(baseFov: Float): OptionalDouble = LobbyScene.fovOf(this)

    override fun bind(): AutoCloseable = LobbyScene.bind(this)

    override fun stop() = LobbyScene.stopSession(this)

    /** Marks the first level as built and fires queued callbacks. Idempotent. */
    fun markBuilt() {
        if (ended || built) return
        // Set before the callbacks run, so onBuilt calls made from inside one run directly rather
        // than adding to the list being drained.
        built = true
        // Runs a snapshot and clears the list first, so callbacks that register more never change
        // the list during iteration.
        val pending = builtCallbacks.toList()
        builtCallbacks.clear()
        for (callback in pending) LobbyEvents.run(callback)
    }

    /**
     * The lobby phase finished: fire queued end callbacks and freeze the handle
     * (its level is null and [phase] reports the given final phase). Idempotent.
     */
    fun finish(phase: LobbyPhase) {
        if (ended) return
        // Set before the callbacks run, so an onEnded call made from inside one runs at once
        // instead of queuing on a list that is never drained again.
        ended = true
        finalPhase = phase
        // Built callbacks still queued at the end never fire.
        builtCallbacks.clear()
        val pending = endedCallbacks.toList()
        endedCallbacks.clear()
        for (callback in pending) LobbyEvents.run(callback)
    }
}
