package org.melmevik.polyplus.client.gui.lobbyshell

import net.minecraft.client.multiplayer.ServerData
import net.minecraft.network.chat.contents.TranslatableContents
import org.melmevik.polyplus.client.PolyPlusRecentServers
import org.melmevik.polyplus.client.gui.pausescreen.PauseText

private const val AND_MORE_KEY = "multiplayer.status.and_more"

/**
 * The count covers only the leading run of EntrySlot items and stops at the first slot of any
 * other kind.
 */
internal fun List<ServerSlot>.withGroupHeader(label: String): List<ServerSlot> {
    val shown = takeWhile { it is EntrySlot }.size
    return listOf(GroupSlot(label, shown)) + this
}

internal val ServerData.shownName: String
    get() = PolyPlusRecentServers.listLabel(name, ip)

internal fun playerSample(data: ServerData): PlayerSample? {
    // LAN entries and failed pings get no sample. Only successful or incompatible pings carry
    // usable player data.
    if (data.isLan || LobbyServers.failed(data)) return null
    val ok = data.state() == ServerData.State.SUCCESSFUL || data.state() == ServerData.State.INCOMPATIBLE
    if (!ok) return null
    val counts = data.players ?: return null
    val names = (data.playerList ?: emptyList())
        // "and N more" ellipsis is not a player.
        .filterNot { part -> (part.contents as? TranslatableContents)?.key == AND_MORE_KEY }
        .map { PauseText.plain(it.string).trim() }
        .filter(String::isNotEmpty)
    // The count comes from the reported online total, so it can exceed the number of names listed.
    return PlayerSample(counts.online(), names)
}
