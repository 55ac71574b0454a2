@file:JvmName("ServerStatusProbeKt")

package org.melmevik.polyplus.client.gui.serveredit

import java.net.UnknownHostException
import org.melmevik.oneconfig.internal.legacy.chat.Component
import org.melmevik.polyplus.client.lobby.LobbyCompat
import org.melmevik.polyplus.client.lobby.LobbyServerData
import org.melmevik.polyplus.client.lobby.LobbyServerPinger
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * Ping [target]'s address with this pinger. [onSaved] is handed to the pinger as is;
 * once a status arrives, [target] is marked successful or incompatible by protocol
 * version and [onChange] runs on the main thread.
 *
 * A host that won't resolve, or any other failure while starting the ping, marks
 * [target] unreachable with a translated reason and also runs [onChange] on the
 * main thread.
 */
fun LobbyServerPinger.pingInto(target: LobbyServerData, onSaved: () -> Unit, onChange: () -> Unit) {
    // Only exceptions thrown out of pingServer itself are caught here.
    try {
        pingServer(target, onSaved) {
            // Compared by equality, so any other protocol number, higher or lower, counts as
            // incompatible.
            val version = LobbyCompat.protocolVersion()
            // A server on another protocol version is reachable but incompatible.
            target.setState(
                if (target.protocol == version) {
                    LobbyServerData.State.SUCCESSFUL
                } else {
                    LobbyServerData.State.INCOMPATIBLE
                },
            )
            // State is set before onChange is posted, so the handler always sees the final state.
            ClientPlatform.runOnMain(onChange)
        }
    } catch (_: UnknownHostException) {
        // Must stay ahead of the general Exception handler; swapped, every failure would show the
        // cannot-connect reason.
        markUnreachable(target, CANT_RESOLVE_KEY, onChange)
    } catch (_: Exception) {
        markUnreachable(target, CANT_CONNECT_KEY, onChange)
    }
}

/**
 * The reason goes into motd; status is left as it was.
 */
private fun markUnreachable(data: LobbyServerData, key: String, onChange: () -> Unit) {
    data.setState(LobbyServerData.State.UNREACHABLE)
    data.motd = Component.translatable(key)
    ClientPlatform.runOnMain(onChange)
}

/**
 * Translation keys, resolved by Component.translatable at display time.
 */
const val CANT_RESOLVE_KEY: String = "multiplayer.status.cannot_resolve"

const val CANT_CONNECT_KEY: String = "multiplayer.status.cannot_connect"
