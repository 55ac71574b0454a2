/*
 * Renders a two-column panel of the most played worlds and servers from a StatsReport, each entry
 * shown as a row with an icon, a name, its total time and its visit count. PlacesSheet gives each
 * list its own PlaceColumn, which shows a title and then fills the remaining height with the
 * content passed in. That content is either a placeholder pair of texts when the list is empty or
 * a scrolling list of PlaceRow entries. Rows appear in the report's list order, and no sorting
 * happens here.
 */
package org.melmevik.polyplus.client.gui.stats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.components.Divider
import org.melmevik.polyplus.client.gui.lobbyshell.PanelTitle
import org.melmevik.polyplus.client.gui.lobbyshell.panel
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyShell
import org.melmevik.polyplus.client.stats.StatsReport

// Places sheet: the most played worlds and servers shown side by side.
@Composable
private fun PlacesSheet(lobby: LobbyShell, report: StatsReport, modifier: Modifier) {
    // Padding comes after panel() in the chain, so the 16 dp inset sits inside whatever panel()
    // applies.
    Row(
        modifier.panel().padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Both columns weigh 1f, so each gets half of the width left after the outer padding, the
        // two 16 dp gaps and the divider.
        PlaceColumn("Most played worlds", Modifier.weight(1f)) {
            // An empty list shows the placeholder instead of an empty LazyColumn, so the column
            // never looks blank.
            if (report.worlds.isEmpty()) {
                EmptyPlaceholder(
                    "Nothing yet",
                    "Stats are captured automatically as you play in worlds.",
                )
            } else {
                // The LazyColumn scrolls within the height that PlaceColumn's weighted Box gives
                // it.
                LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Worlds are labelled by entry.name and servers by entry.host, and the time
                    // and count are turned into text before reaching PlaceRow.
                    items(report.worlds) { entry ->
                        PlaceRow(
                            Icons.Outlined.Public,
                            entry.name,
                            formatDuration(entry.totalSeconds),
                            formatCount(entry.visits),
                        )
                    }
                }
            }
        }
        Divider(vertical = true)
        PlaceColumn("Most played servers", Modifier.weight(1f)) {
            if (report.servers.isEmpty()) {
                EmptyPlaceholder(
                    "Nothing yet",
                    "Join a Roxy or other Hypixel-family server to start tracking.",
                )
            } else {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(report.servers) { entry ->
                        PlaceRow(
                            Icons.Outlined.Dns,
                            entry.host,
                            formatDuration(entry.totalSeconds),
                            formatCount(entry.visits),
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun PlaceColumn(
    title: String,
    modifier: Modifier,
    content: @Composable () -> Unit,
) {
    // fillMaxHeight gives the Column a bounded height, which the weighted Box below needs in order
    // to claim the remaining space.
    Column(modifier.fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        PanelTitle(title)
        // weight(1f) gives the Box all the height left after the title and the 10 dp gap, so a
        // long list scrolls inside it rather than growing the column. TopStart keeps a short
        // placeholder pinned to the top.
        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
            content()
        }
    }
}

@Composable
private fun PlaceRow(
    icon: ImageVector,
    name: String,
    time: String,
    visits: String,
) {
    SidePanelSurface {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            ShellIcon(icon, tint = PolyPlusTheme.Colors.TextTertiary)
            // The name takes the free width and is cut to one line with an ellipsis, so the time
            // and visit texts stay visible however long the name is.
            Text(
                name,
                Modifier.weight(1f),
                color = PolyPlusTheme.Colors.TextPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(time, color = PolyPlusTheme.Colors.TextSecondary, fontSize = 12.sp)
            // A 48 dp minimum width helps short visit counts line up in the same column across
            // rows.
            Text(
                visits,
                Modifier.defaultMinSize(minWidth = 48.dp),
                color = PolyPlusTheme.Colors.TextTertiary,
                fontSize = 12.sp,
            )
        }
    }
}
