package org.melmevik.polyplus.client.gui.serveredit

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import kotlinx.coroutines.launch

import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ServerData
import net.minecraft.client.multiplayer.ServerStatusPinger
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyServers
import org.melmevik.polyplus.client.gui.lobbyshell.ServerRevisions

/**
 * The edit dialog's MOTD/icon preview: pings the address being edited and owns
 * the result. Each new ping supersedes the previous one, cancelling its job and
 * dropping its connections.
 */
class ServerStatusProbe(
    private val minecraft: Minecraft,
    original: ServerData?,
) {
    // Replaced per ping; volatile so a ping's coroutine can tell it has been
    // superseded.
    @Volatile
    private var pinger = ServerStatusPinger()
    /**
     * Cancelled and cleared by supersede and close. Null until the first ping is launched.
     */
    private var job: kotlinx.coroutines.Job? = null

    // Captured once: the original entry's address and icon, reused by [draft].
    private val originalAddress = original?.ip
    private val originalIcon = original?.iconBytes

    @Volatile // read from the ping coroutine launched by [ping]
    private var closed = false

    /** The live preview; mutated in place while pinging. */
    var data: ServerData by mutableStateOf(draft(originalAddress ?: ""))
        private set

    /**
     * Bumped whenever the preview changes in place, so readers of motd/icon
     * recompose.
     */
    var revision: Int by mutableIntStateOf(0)
        private set

    /** Drops any in-flight ping and starts the next preview from a fresh snapshot. */
    fun reset(address: String) {
        supersede()
        // supersede runs first, so a callback from the old ping already fails its owner check
        // before the preview is swapped.
        data = draft(address)
    }

    /** Pings the current preview, superseding any ping still in flight. */
    fun ping() {
        if (closed) return
        supersede()

        // Capture on the dispatching thread so the ping works on a stable snapshot
        // even if a later ping replaces the fields meanwhile. Each ping gets its own preview
        // object, so a late write from an earlier ping lands on one nobody reads.
        data = draft(data.ip)
        val target = data
        // The pinger this ping belongs to. Identity comparisons against the current pinger tell
        // the coroutine and its callback whether this ping has been superseded.
        val owner = pinger

        // PINGING before the job runs, so the spinner is up from this frame.
        target.setState(net.minecraft.client.multiplayer.ServerData.State.PINGING)
        target.motd = net.minecraft.network.chat.CommonComponents.EMPTY
        target.status = net.minecraft.network.chat.CommonComponents.EMPTY
        // Bumped now so the cleared motd and status show before the job is scheduled.
        revision++
        job = org.melmevik.polyplus.client.PolyPlusClient.SCOPE.launch(PING_DISPATCHER) {
            // Superseded or closed before the job even started: never connect.
            if (!closed && owner === pinger) {
                owner.pingInto(target, {}) {
                    // Only the current ping on the current preview may trigger a repaint. The
                    // card's icon redraws on the server's own revision, as the lobby's rows do.
                    if (owner === pinger && target === data) {
                        revision++
                        ServerRevisions.bump(target)
                    }
                }
                // Superseded or closed while connecting: drop this ping's connections.
                if (closed || owner !== pinger) owner.removeAll()
            }
        }
    }

    /**
     * Advances the current pinger. While the preview is PINGING, revision is bumped on every call.
     */
    fun tick() {
        pinger.tick()
        val current = data
        // Once settled (SUCCESSFUL, INCOMPATIBLE or UNREACHABLE), tick stops bumping revision.
        if (current.state() != net.minecraft.client.multiplayer.ServerData.State.PINGING) return
        // A ping that has failed without leaving PINGING would spin forever.
        if (LobbyServers.failed(current)) current.setState(net.minecraft.client.multiplayer.ServerData.State.UNREACHABLE)
        // Ours changed in place: revision so the per-frame motd/icon pull repaints.
        revision++
    }

    /** Releases the current ping and makes the probe inert. */
    fun close() {
        // Set first so a ping coroutine that has not yet connected sees it and skips the
        // connection.
        closed = true
        job?.cancel()
        job = null
        // The pinger is not replaced here, and ping returns early from now on, so close cannot be
        // undone.
        pinger.removeAll()
    }

    /** Cancel the in-flight ping so a stale one can't write into a newer preview. */
    private fun supersede() {
        job?.cancel()
        job = null
        pinger.removeAll()
        // A fresh instance gives the next ping a distinct identity for the owner checks.
        pinger = ServerStatusPinger()
    }

    /**
     * The preview [ServerData] for [address]. Only the original address carries
     * the original icon; any other address starts blank.
     */
    private fun draft(address: String): ServerData {
        val peer = ServerData("", address, net.minecraft.client.multiplayer.ServerData.Type.OTHER)
        // Exact string match, so "host" and "host:25565" count as different addresses. With no
        // original entry, originalAddress is null and never equals a String, so no icon is set.
        if (address == originalAddress) peer.setIconBytes(originalIcon)
        return peer
    }

    private companion object {
        /** At most two pings run at once. */
        val PING_DISPATCHER = kotlinx.coroutines.Dispatchers.IO.limitedParallelism(2)
    }
}
