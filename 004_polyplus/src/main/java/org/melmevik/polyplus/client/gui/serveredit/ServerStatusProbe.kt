package org.melmevik.polyplus.client.gui.serveredit

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import net.minecraft.client.Minecraft
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyServers
import org.melmevik.polyplus.client.lobby.LobbyCommonComponents
import org.melmevik.polyplus.client.lobby.LobbyServerData
import org.melmevik.polyplus.client.lobby.LobbyServerPinger

/**
 * Live server status for the server edit screen: a pingable [LobbyServerData]
 * draft and the [LobbyServerPinger] that fills it in. The draft starts with the
 * original server's address and icon and is replaced when the address is [reset].
 *
 * The pinger mutates [data]'s fields in place, so [revision] is bumped whenever
 * they change; read it to recompose.
 */
class ServerStatusProbe(private val minecraft: Minecraft, original: LobbyServerData?) {

    /**
     * Captured once so draft() can tell whether a later address still matches the original; with
     * no original both stay null.
     */
    private val originalAddress = original?.ip
    /**
     * Only carried into a draft whose address equals originalAddress.
     */
    private val originalIcon = original?.iconBytes

    /** The draft the pinger writes into. */
    var data by mutableStateOf(draft(originalAddress.orEmpty()))
        private set

    /**
     * Volatile because the ping coroutine reads it off the calling thread to detect supersession
     * by identity.
     */
    @Volatile
    private var pinger = LobbyServerPinger()
    private var job: Job? = null
    @Volatile
    private var closed = false

    /** Bumped whenever [data] changes; read it to recompose. */
    var revision by mutableIntStateOf(0)
        private set

    /** Abandon the in-flight ping and point the draft at the (just edited) [address]. */
    fun reset(address: String) {
        supersede()
        data = draft(address)
    }

    /** Kick off one ping for the current draft. No-op once [close]d. */
    fun ping() {
        if (closed) return
        supersede()
        // Snapshot draft and pinger so the coroutine and its callback compare against these exact
        // instances, not whatever is current later. A fresh draft per ping, so a late write from
        // the superseded ping lands on one nobody reads.
        data = draft(data.ip)
        val target = data
        val owner = pinger
        // Blank the previous result first so no frame paints a stale MOTD or status.
        target.setState(LobbyServerData.State.PINGING)
        target.motd = LobbyCommonComponents.EMPTY
        target.status = LobbyCommonComponents.EMPTY
        revision++
        job = PolyPlusClient.SCOPE.launch(PING_DISPATCHER) {
            // The job may only start after a reset, a newer ping or close; bail out before pinging
            // with a stale pinger.
            if (closed || owner !== pinger) return@launch
            owner.pingInto(target, onSaved = {}, onChange = {
                // Ignore results for a pinger or draft that has since been replaced.
                if (owner === pinger && target === data) revision++
            })
            // supersede() or close() may have released owner before pingInto got going, so it is
            // released again once the ping returns.
            if (closed || owner !== pinger) {
                // Superseded or closed while this ping was in flight: release the finished pinger.
                owner.removeAll()
            }
        }
    }

    /** Advance the pinger; call once per client tick. */
    fun tick() {
        pinger.tick()
        val current = data
        if (current.state() != LobbyServerData.State.PINGING) return
        // A connection that fails outright never reports a status, so nothing else
        // moves the draft out of PINGING; ask the server list whether it failed.
        if (LobbyServers.failed(current)) {
            current.setState(LobbyServerData.State.UNREACHABLE)
        }
        // Bumped on every tick while PINGING, even without a state change, so the status keeps
        // recomposing until the ping settles.
        revision++
    }

    /** Cancel any ping and release the pinger for good; the probe is spent after this. */
    fun close() {
        // Set before cancelling so a coroutine that starts late returns at its first check.
        closed = true
        job?.cancel()
        job = null
        pinger.removeAll()
    }

    /** Interrupt any in-flight ping and give the next one a fresh pinger. */
    private fun supersede() {
        job?.cancel()
        job = null
        pinger.removeAll()
        // A new instance is what makes owner !== pinger true for any ping still in flight.
        pinger = LobbyServerPinger()
    }

    /** Fresh scratch data for [address]: the original icon only carries over when the address is unchanged. */
    private fun draft(address: String): LobbyServerData {
        // Drafts always start with an empty name and Type.OTHER.
        val draft = LobbyServerData("", address, LobbyServerData.Type.OTHER)
        if (address == originalAddress) draft.iconBytes = originalIcon
        return draft
    }

    /**
     * limitedParallelism(2): a third ping waits for one of the two running ones to finish.
     */
    private companion object {
        /** Pings share a small IO pool of at most two threads. */
        val PING_DISPATCHER: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(2)
    }
}
