/*
 * Pings the given server address as soon as the object is built, then reports the outcome through
 * poll. Each poll ticks the ServerStatusProbe and maps its data state to a Result. Once a final
 * state arrives, the result is latched and the probe is closed.
 */
package org.melmevik.polyplus.client.party

import net.minecraft.client.Minecraft
import org.melmevik.polyplus.client.gui.serveredit.ServerStatusProbe
import org.melmevik.polyplus.client.lobby.LobbyServerData

class ServerCheck(address: String) {
    private val probe: ServerStatusProbe
    var result: Result = Result.PENDING
        private set
    /**
     * If reading the version fails, the getter returns an empty string.
     */
    val serverVersion: String
        get() = runCatching { probe.data.version.m_30058393() }.getOrDefault("")

    enum class Result { PENDING, OK, INCOMPATIBLE, UNREACHABLE }

    init {
        val mc = Minecraft.m_20213497()
        probe = ServerStatusProbe(mc, null).also {
            it.reset(address)
            it.ping()
        }
    }

    fun poll(): Result {
        // A settled result returns right away, so the probe is no longer ticked.
        if (result != Result.PENDING) return result
        probe.tick()
        result = when (probe.data.state()) {
            LobbyServerData.State.SUCCESSFUL -> Result.OK
            LobbyServerData.State.INCOMPATIBLE -> Result.INCOMPATIBLE
            LobbyServerData.State.UNREACHABLE -> Result.UNREACHABLE
            else -> Result.PENDING
        }
        if (result != Result.PENDING) probe.close()
        return result
    }

    fun close() {
        probe.close()
    }
}
