package org.melmevik.polyplus.client.gui.serveredit

import net.minecraft.client.multiplayer.ServerData
import net.minecraft.client.multiplayer.ServerStatusPinger

/**
 * Translation keys shown as the motd when a ping fails before any status arrives.
 */
const val CANT_RESOLVE_KEY = "multiplayer.status.cannot_resolve"

const val CANT_CONNECT_KEY = "multiplayer.status.cannot_connect"

/** Ping [target], writing whatever statuses the server sends into it. [onSaved] is handed to the pinger as its save hook; [onChange] runs on the main thread once the target's state has been settled.
 */
fun ServerStatusPinger.pingInto(
    target: ServerData,
    onSaved: () -> Unit,
    onChange: () -> Unit,
) {
    try {
        // Resolution and connection failures can throw here synchronously. They are caught below.
        pingServer(
            target,
            { onSaved() },
            {
                // Status received: compatible only if the protocol matches ours.
                val current = org.melmevik.polyplus.client.lobby.LobbyCompat.protocolVersion()
                // The state is settled before onChange is posted, so the main-thread callback sees
                // the final state.
                target.setState(
                    if (target.protocol == current) net.minecraft.client.multiplayer.ServerData.State.SUCCESSFUL else net.minecraft.client.multiplayer.ServerData.State.INCOMPATIBLE,
                )
                org.melmevik.polyplus.client.utils.ClientPlatform.runOnMain {
                    onChange()
                }
            },
            net.minecraft.server.network.EventLoopGroupHolder
                .remote(
                    net.minecraft.client.Minecraft.getInstance().options
                        .useNativeTransport(),
                ),
        )
    } catch (e: java.net.UnknownHostException) {
        // UnknownHostException is itself an Exception, so this catch must stay ahead of the
        // general one.
        markUnreachable(target, CANT_RESOLVE_KEY, onChange)
    } catch (e: Exception) {
        markUnreachable(target, CANT_CONNECT_KEY, onChange)
    }
}

private fun markUnreachable(
    target: ServerData,
    key: String,
    onChange: () -> Unit,
) {
    target.setState(net.minecraft.client.multiplayer.ServerData.State.UNREACHABLE)
    // Only the motd carries the failure reason. The status is left as it was.
    target.motd = net.minecraft.network.chat.Component.translatable(key)
    org.melmevik.polyplus.client.utils.ClientPlatform.runOnMain {
        onChange()
    }
}
