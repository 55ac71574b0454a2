package org.melmevik.polyplus.client.gui.stats

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import net.minecraft.client.multiplayer.ServerData
import org.melmevik.oneconfig.api.ui.v1.components.Divider
import org.melmevik.polyplus.client.gui.lobbyshell.EmptyState
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyShell
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyWorld
import org.melmevik.polyplus.client.gui.lobbyshell.ServerEntry
import org.melmevik.polyplus.client.gui.lobbyshell.ServerIcon
import org.melmevik.polyplus.client.stats.RankedPlace
import org.melmevik.polyplus.client.stats.StatsReport

// Members used here and declared elsewhere in this file:
// PlacesSheet(lobby: LobbyShell, report: StatsReport, modifier: Modifier)
// PlaceColumn(title: String, modifier: Modifier, content: @Composable () -> Unit)
// WorldRows(lobby: LobbyShell, worlds: List<RankedPlace>)
// ServerRows(lobby: LobbyShell, servers: List<RankedPlace>)
// WorldIcon(bytes: ByteArray?, size: Dp)
// RankRow(rank: Int, name: String, millis: Long, peak: Long, icon: @Composable () -> Unit)
// ShareBar(share: Float)
// TotalsSheet(report: StatsReport, modifier: Modifier)
// TotalLine(row: TotalRow)
// IconSize: Dp

/** Worlds column of the places sheet: an empty hint or the ranked world rows. */
@Composable
private fun WorldsColumnContent(report: StatsReport, lobby: LobbyShell) {
    if (report.worlds.isEmpty()) {
        EmptyState(
            "No worlds yet",
            Modifier.fillMaxSize(),
            "Play a singleplayer world and it shows up here."
        )
    } else {
        WorldRows(lobby, report.worlds)
    }
}

/** Servers column of the places sheet: an empty hint or the ranked server rows. */
@Composable
private fun ServersColumnContent(report: StatsReport, lobby: LobbyShell) {
    if (report.servers.isEmpty()) {
        EmptyState(
            "No servers yet",
            Modifier.fillMaxSize(),
            "Vanilla doesn't save server time, so it's counted from now on. Join a server to start."
        )
    } else {
        ServerRows(lobby, report.servers)
    }
}

/** Top 20 worlds, named and iconed from the matching saved world when there is one. */
@Composable
private fun ColumnScope.WorldRowsContent(worlds: List<RankedPlace>, saved: List<LobbyWorld>, peak: Long) {
    worlds.take(20).forEachIndexed { index, place ->
        val world = saved.firstOrNull { it.id == place.id }
        RankRow(index + 1, world?.name ?: place.name, place.millis, peak) {
            WorldIcon(world?.icon, IconSize)
        }
    }
}

/**
 * Top 20 servers. Servers no longer in the list get a remembered stand-in entry so
 * the icon still has something to draw; unnamed ones show their address unless hidden.
 */
@Composable
private fun ColumnScope.ServerRowsContent(
    servers: List<RankedPlace>,
    entries: List<ServerEntry>,
    unnamed: String,
    hideAddress: Boolean,
    peak: Long,
    revision: Int
) {
    // Only the first 20 servers are drawn, ranked from 1 by list position.
    servers.take(20).forEachIndexed { index, place ->
        val entry = entries.firstOrNull { it.data.ip.equals(place.id, ignoreCase = true) }
        val data = entry?.data ?: remember(place.id) {
            ServerData(place.name, place.id, ServerData.Type.OTHER)
        }
        // A server saved under the unnamed placeholder shows its address instead, unless addresses
        // are hidden.
        val name = if (place.name == unnamed && !hideAddress) place.id else place.name
        RankRow(index + 1, name, place.millis, peak) {
            ServerIcon(data, revision, IconSize)
        }
    }
}

/**
 * Totals rows stacked with a divider between each pair.
 */
@Composable
private fun ColumnScope.TotalsRowsContent(rows: List<TotalRow>) {
    // Dividers go only between rows, never above the first; an empty list draws nothing.
    rows.forEachIndexed { index, row ->
        if (index > 0) Divider()
        TotalLine(row)
    }
}
