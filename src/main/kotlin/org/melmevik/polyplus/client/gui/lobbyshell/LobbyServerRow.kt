/*
 * Renders the lobby's server list as a lazy column of rows. Each row shows an icon, name, MOTD,
 * player and ping text, a Join button and a More menu. While a drag runs, ServerList keeps a
 * temporary order of the saved entries and splices it back into the shown list in place of the
 * saved rows. When the drag ends it commits a single move to lobby.servers. ServerRow starts a
 * ping for its data and sends clicks to select and double-click handling; its context menu and
 * ServerMoreMenu build items from the same serverMenuItems call.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.minecraft.class_642
import org.melmevik.oneconfig.api.ui.v1.components.ButtonStyle
import org.melmevik.oneconfig.api.ui.v1.components.AnchoredPopupButton
import org.melmevik.oneconfig.api.ui.v1.components.MenuList
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.contextMenu
import org.melmevik.oneconfig.api.ui.v1.components.rememberReorderState
import org.melmevik.oneconfig.api.ui.v1.components.ReorderState
import org.melmevik.oneconfig.api.ui.v1.components.reorderItem
import org.melmevik.oneconfig.api.ui.v1.components.withItemMoved
import org.melmevik.polyplus.client.gui.clickableWithSound
import org.melmevik.polyplus.client.gui.mutedText
import org.melmevik.polyplus.client.gui.ppShape
import org.melmevik.polyplus.client.gui.rememberSocialHover
import org.melmevik.polyplus.client.gui.socialDangerText
import org.melmevik.polyplus.client.gui.themedIcon

/**
 * Fixed sizes shared by every row, so the players and ping columns line up from row to row.
 */
private val RowHeight = 64.dp
private val RowGap = 6.dp
private val RowIcon = 36.dp
private val PlayersWidth = 104.dp
private val PingWidth = 56.dp

/** Scrollable server list; saved rows can be reordered by dragging. */
@Composable
internal fun ServerList(lobby: LobbyShell, shown: List<ServerEntry>, canReorder: Boolean, onDelete: (ServerEntry) -> Unit, modifier: Modifier = Modifier) {
    val state = rememberLazyListState()
    // Only saved entries can be reordered; entries of other kinds keep their slots in the shown
    // list.
    val saved = shown.filter { it.kind == ServerKind.SAVED }

    // Drag state: `dragged` holds the live order of the saved rows while dragging, and
    // `draggedKey` the dragged row's key, captured on the first move.
    var dragged by remember { mutableStateOf<List<ServerEntry>?>(null) }
    // A remembered one-slot array, so writes persist across onMove calls without triggering
    // recomposition. It is filled on the first move, so it names the row that was grabbed even
    // after indices shift.
    val draggedKey = remember { arrayOfNulls<String>(1) }

    // The drag order is used only while canReorder is set and its size still matches saved. If a
    // save is added or removed mid-drag, the rows fall back to saved.
    val order = dragged?.takeIf { canReorder && it.size == saved.size } ?: saved
    // The identity check reuses shown when no drag order applies. Otherwise each SAVED slot takes
    // the next entry of order, so shown [S1, X, S2] with order [S2, S1] becomes [S2, X, S1].
    val entries = if (order === saved) shown else {
        val it = order.iterator()
        shown.map { e -> if (e.kind == ServerKind.SAVED) it.next() else e }
    }
    // The reorder callbacks read currentOrder, so each move starts from the latest order rather
    // than the one captured when they were made.
    val currentOrder by rememberUpdatedState(order)
    // A move that withItemMoved rejects with null leaves dragged unchanged. On drag end both
    // fields are cleared. The grabbed key's final index is then looked up, and moveTo runs only
    // when a drag order exists and the key is found, so a press with no move commits nothing.
    val reorder = rememberReorderState(
        orientation = Orientation.Vertical,
        onMove = { from, to ->
            if (draggedKey[0] == null) draggedKey[0] = currentOrder.getOrNull(from)?.key
            withItemMoved(currentOrder, from, to)?.let { dragged = it }
        },
        onDragEnd = {
            val moved = dragged
            val key = draggedKey[0]
            dragged = null
            draggedKey[0] = null
            val to = moved?.indexOfFirst { it.key == key } ?: -1
            if (moved != null && to >= 0) lobby.servers.moveTo(moved[to], to)
        },
    )

    Box(modifier = modifier.fillMaxSize().reorderAutoScroll(reorder, state)) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = state,
            verticalArrangement = Arrangement.spacedBy(RowGap),
        ) {
            // Keying by entry.key keeps each row's composition and state attached to its entry as
            // rows change places.
            items(entries, key = { it.key }) { entry ->
                ServerListItem(entry, order, reorder, canReorder, lobby, onDelete)
            }
        }
    }
}

/** One row of [ServerList]: a saved row drags to its place in [order] while [canReorder]. */
@Composable
private fun ServerListItem(entry: ServerEntry, order: List<ServerEntry>, reorder: ReorderState, canReorder: Boolean, lobby: LobbyShell, onDelete: (ServerEntry) -> Unit) {
    // The index is -1 for entries absent from order, which covers every non-saved row, so those
    // rows get no drag modifier.
    val index = order.indexOf(entry)
    ServerRow(lobby, entry, canReorder, onDelete, drag = if (canReorder && index >= 0) Modifier.reorderItem(reorder, entry.key, index) else Modifier)
}

/**
 * The checks run in order: local, failed, answered, then pending. The player count is formatted
 * with grouping, so 12345 gives "12,345 online". A missing field_41861 gives an empty string.
 */
private fun serverPlayers(d: class_642): String = when {
    d.method_2994() -> "Local network"
    LobbyServers.failed(d) -> "Offline"
    answered(d) -> d.field_41861?.let { "%,d online".format(it.comp_1280()) } ?: ""
    else -> "Checking..."
}

/**
 * Ping text appears only for answered servers that are neither local nor failed; a field_3758 of
 * 42 shows as "42 ms".
 */
private fun serverPing(d: class_642): String = when {
    d.method_2994() || LobbyServers.failed(d) -> ""
    answered(d) -> "${d.field_3758} ms"
    else -> ""
}

/**
 * Either status value counts as answered. field_47883 also triggers the Incompatible tag, so an
 * incompatible server still shows players and ping.
 */
private fun answered(d: class_642) =
    d.method_55825() == class_642.class_9083.field_47884 || d.method_55825() == class_642.class_9083.field_47883

@Composable
internal fun ServerRow(
    lobby: LobbyShell,
    entry: ServerEntry,
    canReorder: Boolean,
    onDelete: (ServerEntry) -> Unit,
    modifier: Modifier = Modifier,
    drag: Modifier = Modifier,
) {
    val servers = lobby.servers
    val d = entry.data
    val revision = servers.revision
    ServerRevisions.of(d)
    val (interaction, hovered) = rememberSocialHover()
    val selected = lobby.isSelected(d)
    // onDouble is called on every click, before select; lobby.join runs through the callback that
    // rememberDoubleClick wraps.
    val onDouble = rememberDoubleClick { lobby.join(d) }
    // Keyed on d, so the ping starts when the row is composed and again whenever the row gets a
    // different data object.
    LaunchedEffect(d) { servers.ping(d) }

    val failed = LobbyServers.failed(d)

    LobbyHighlight(ppShape(16.dp)) {
        // The click label combines the name and the players text. selected passes null rather than
        // false when the row is not selected.
        Row(
            modifier = modifier
                .fillMaxWidth()
                .height(RowHeight)
                .contextMenu { serverMenuItems(lobby, entry, canReorder, true, onDelete) }
                .hoverable(interaction)
                .clickableWithSound(
                    label = "${d.shownName}, ${serverPlayers(d)}",
                    selected = selected.takeIf { it },
                    shape = ppShape(16.dp),
                    onClick = {
                        onDouble()
                        lobby.select(d)
                    },
                )
                .then(drag)
                .cardFrame(hovered = hovered, selected = selected)
                .serverWash(d, 0.22f)
                .padding(horizontal = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ServerIcon(d, revision, RowIcon)
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Label(
                        d.shownName,
                        fontSize = 14.sp,
                        modifier = Modifier.weight(1f),
                        fontWeight = FontWeight.Medium,
                    )
                    if (d.method_55825() == class_642.class_9083.field_47883) Tag("Incompatible", TagTone.Danger)
                }
                MotdText(entry, revision)
            }
            // The players text turns to the danger colour under the same failed check that makes
            // it read "Offline".
            Label(serverPlayers(d), fontSize = 12.sp, color = if (failed) socialDangerText else mutedText, modifier = Modifier.width(PlayersWidth))
            Label(serverPing(d), fontSize = 12.sp, color = mutedText, modifier = Modifier.width(PingWidth))
            TextButton("Join", style = ButtonStyle.Primary, modifier = Modifier.height(38.dp), onClick = { lobby.join(d) })
            // The More menu passes vertical as true by default, the same value the context menu
            // passes explicitly, so both open with the same items.
            ServerMoreMenu(lobby, entry, canReorder, onDelete)
        }
    }
}

/** The **More** action popup for one server row. */
@Composable
internal fun ServerMoreMenu(lobby: LobbyShell, entry: ServerEntry, canReorder: Boolean, onDelete: (ServerEntry) -> Unit, vertical: Boolean = true) {
    // The items are built inside the popup's content, and the popup's close action is handed to
    // MenuList as its dismiss callback.
    AnchoredPopupButton(themedIcon("dots-vertical"), label = "More") { close ->
        LobbyUserTheme {
            MenuList(serverMenuItems(lobby, entry, canReorder, vertical, onDelete), onDismiss = close)
        }
    }
}
