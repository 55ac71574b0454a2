package org.melmevik.polyplus.client.lobby

import net.minecraft.unmapped.C_34399650
import org.melmevik.polyplus.api.lobby.LobbyHandle
import org.melmevik.polyplus.api.lobby.LobbyInputs
import org.melmevik.polyplus.api.lobby.LobbyMode
import org.melmevik.polyplus.api.lobby.LobbyPhase
import java.util.OptionalDouble

/**
 * One active scene run, in either [LobbyMode]. Exposes lifecycle and presentation
 * through [LobbyHandle]; phase and level queries route through [LobbyScene] until the
 * session has ended.
 */
internal class LobbySession(
    val mode: LobbyMode,
    val inputs: LobbyInputs?,
) : LobbyHandle {

    /** Visibility and the ended flag are `@Volatile` so writes from another thread are seen promptly. */
    @Volatile
    var visible: Boolean = (mode == LobbyMode.STANDALONE)
        private set

    @Volatile
    var ended: Boolean = false
        private set

    private var finalPhase: LobbyPhase = LobbyPhase.IDLE

    private var built = false
    private val builtCallbacks = ArrayList<Runnable>()
    private val endedCallbacks = ArrayList<Runnable>()

    val embedded: Boolean
        get() = mode == LobbyMode.EMBEDDED

    override fun level(): C_34399650? = if (ended) null else LobbyScene.levelOf(this)

    /**
     * Once ended, the phase stays the one passed to finish.
     */
    override fun phase(): LobbyPhase = if (ended) finalPhase else LobbyScene.apiPhase()

    override fun onBuilt(callback: Runnable) {
        // After the end, built callbacks are dropped rather than queued or run.
        if (ended) return
        if (built) LobbyEvents.run(callback) else builtCallbacks += callback
    }

    override fun onEnded(callback: Runnable) {
        if (ended) LobbyEvents.run(callback) else endedCallbacks += callback
    }

    override fun setVisible(visible: Boolean) {
        this.visible = visible
    }

    override fun fov(baseFov: Float): OptionalDouble = LobbyScene.fovOf(this)

    override fun bind(): AutoCloseable = LobbyScene.bind(this)

    override fun stop() = LobbyScene.stopSession(this)

    /** Marks the scene built once and runs the pending built callbacks, unless already ended. */
    fun markBuilt() {
        if (ended || built) return
        built = true
        // Runs a snapshot and clears first, so each pending callback runs once.
        val pending = builtCallbacks.toList()
        builtCallbacks.clear()
        pending.forEach(LobbyEvents::run)
    }

    /** Ends the session once, keeping [phase] as its final phase and running the pending ended callbacks. */
    fun finish(phase: LobbyPhase) {
        if (ended) return
        // Set before the callbacks run, so one that calls onEnded runs at once and one that calls
        // onBuilt is dropped.
        ended = true
        finalPhase = phase
        // Built callbacks still pending at the end are discarded and never run.
        builtCallbacks.clear()
        val pending = endedCallbacks.toList()
        endedCallbacks.clear()
        pending.forEach(LobbyEvents::run)
    }
}
