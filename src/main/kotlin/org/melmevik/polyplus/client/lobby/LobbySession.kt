/*
 * Tracks one lobby session's visibility, build and end state, and hands level, FOV, binding and
 * stopping to LobbyScene. Callbacks registered before markBuilt or finish are queued and later run
 * through LobbyEvents. Callbacks registered after that point run at once. finish freezes the phase
 * and makes any later markBuilt a no-op.
 */
package org.melmevik.polyplus.client.lobby

import net.minecraft.client.multiplayer.ClientLevel
import org.melmevik.polyplus.api.lobby.LobbyHandle
import org.melmevik.polyplus.api.lobby.LobbyInputs
import org.melmevik.polyplus.api.lobby.LobbyMode
import org.melmevik.polyplus.api.lobby.LobbyPhase
import java.util.OptionalDouble

/**
 * [LobbyHandle] backed by [LobbyScene].
 *
 * [finish] is terminal. Once the session is ended the liveness accessors return
 * a final snapshot rather than reading the scene.
 */
class LobbySession(
    val mode: LobbyMode,
    val inputs: LobbyInputs?,
) : LobbyHandle {
    @Volatile
    private var visible: Boolean = mode == LobbyMode.STANDALONE

    @Volatile
    var ended: Boolean = false
        private set

    /**
     * Read only once ended is true. It holds the phase passed to finish.
     */
    private var finalPhase: LobbyPhase = LobbyPhase.IDLE

    private var built: Boolean = false
    private val builtCallbacks = mutableListOf<Runnable>()
    private val endedCallbacks = mutableListOf<Runnable>()

    val embedded: Boolean
        get() = mode == LobbyMode.EMBEDDED

    override fun level(): ClientLevel? = if (ended) null else LobbyScene.levelOf(this)

    override fun phase(): LobbyPhase = if (ended) finalPhase else LobbyScene.apiPhase()

    override fun onBuilt(callback: Runnable) {
        // A build callback registered after the session ends is dropped and never runs.
        if (ended) return
        if (built) LobbyEvents.run(callback) else builtCallbacks.add(callback)
    }

    override fun onEnded(callback: Runnable) {
        if (ended) LobbyEvents.run(callback) else endedCallbacks.add(callback)
    }

    override fun setVisible(visible: Boolean) { this.visible = visible; }

    fun getVisible(): Boolean = visible

    override fun fov(baseFov: Float): OptionalDouble = LobbyScene.fovOf(this)

    override fun bind(): AutoCloseable = LobbyScene.bind(this)

    override fun stop() = LobbyScene.stopSession(this)

    /** Flushes deferred onBuilt callbacks. */
    fun markBuilt() {
        if (ended || built) return
        built = true
        // Runs a copy so the queue is already empty while the callbacks execute.
        val pending = builtCallbacks.toList()
        builtCallbacks.clear()
        pending.forEach { LobbyEvents.run(it) }
    }

    fun finish(phase: LobbyPhase) {
        if (ended) return
        ended = true
        finalPhase = phase
        // Build callbacks still queued at this point are discarded, not run.
        builtCallbacks.clear()
        val pending = endedCallbacks.toList()
        endedCallbacks.clear()
        pending.forEach { LobbyEvents.run(it) }
    }
}
