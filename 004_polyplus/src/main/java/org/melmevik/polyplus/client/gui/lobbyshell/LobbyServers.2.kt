package org.melmevik.polyplus.client.gui.lobbyshell

import org.melmevik.polyplus.client.PolyPlusRecentServers
import org.melmevik.polyplus.client.gui.pausescreen.PauseText
import org.melmevik.polyplus.client.lobby.LobbyI18n
import org.melmevik.polyplus.client.lobby.LobbyServerData

private const val AND_MORE_KEY = "multiplayer.status.and_more"

/**
 * puts a [GroupSlot] with [label] in front of the list, counting the leading entries as its size.
 */
fun List<ServerSlot>.withGroupHeader(label: String) = listOf(GroupSlot(label, takeWhile { it is EntrySlot }.size)) + this

// the label the server list shows for this server
val LobbyServerData.shownName: String
    get() = PolyPlusRecentServers.listLabel(name, ip)

/**
 * how many players are online and the names the entry lists, one per line, without the trailing
 * "and more" line. `null` on lan, on a failed ping, before the ping has resolved, and without player counts.
 */
fun playerSample(data: LobbyServerData): PlayerSample? {
    // lan entries and failed pings never carry a player count, so no sample is built for them.
    if (data.isLan || LobbyServers.failed(data)) return null
    // an incompatible server still answers the ping with its player count, so it is sampled like a
    // successful one.
    if (data.state() != LobbyServerData.State.SUCCESSFUL && data.state() != LobbyServerData.State.INCOMPATIBLE) return null
    val online = data.players?.online() ?: return null
    // a null field counts as no lines; lines are made plain and trimmed so they match the "and
    // more" text below.
    val lines = (data.entry.f_54272623 ?: "").split('\n').map(PauseText::plain).map(String::trim).filter(String::isNotEmpty)
    // the trailer counts the players beyond the other lines, e.g. 20 online with 10 names then the
    // trailer gives "and more" with 10.
    val sampled = if (lines.isNotEmpty() && lines.last() == PauseText.plain(LobbyI18n.get(AND_MORE_KEY, online - (lines.size - 1))).trim()) {
        lines.dropLast(1)
    } else {
        lines
    }
    return PlayerSample(online, sampled)
}
