/*
 * Lets the lobby's server entries be reordered by dragging, in either a grid or a list. Each
 * public overload sets up a GridReorderState for its lazy state and hands off to a shared helper.
 * The helper keeps a provisional order while a drag is in progress and limits drops to the span of
 * saved entries. When the drag ends, it commits the dragged entry's new position to lobby.servers.
 * A click selects the clicked entry's data.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.GridReorderState
import org.melmevik.oneconfig.api.ui.v1.components.rememberGridReorderState
import org.melmevik.oneconfig.api.ui.v1.components.withItemMoved

@Composable
internal fun rememberServerReorder(
    lobby: LobbyShell,
    shown: List<ServerEntry>,
    enabled: Boolean,
    lazyState: LazyGridState,
): ServerReorder =
    rememberServerOrder(lobby, shown, enabled) { onMove, onDragEnd, dropRange, onClick ->
        rememberGridReorderState(
            state = lazyState,
            onMove = onMove,
            onDragEnd = onDragEnd,
            dropRange = dropRange,
            onClick = onClick,
            handle = null,
            maxScrollSpeed = 2400.dp,
            requireLongPress = false,
        )
    }

@Composable
internal fun rememberServerReorder(
    lobby: LobbyShell,
    shown: List<ServerEntry>,
    enabled: Boolean,
    lazyState: LazyListState,
): ServerReorder =
    rememberServerOrder(lobby, shown, enabled) { onMove, onDragEnd, dropRange, onClick ->
        rememberGridReorderState(
            state = lazyState,
            onMove = onMove,
            onDragEnd = onDragEnd,
            dropRange = dropRange,
            onClick = onClick,
            axis = true,
            reverseLayout = false,
            handle = null,
            maxScrollSpeed = 2400.dp,
            requireLongPress = false,
        )
    }

@Composable
private fun rememberServerOrder(
    lobby: LobbyShell,
    shown: List<ServerEntry>,
    enabled: Boolean,
    create: @Composable (
        onMove: (Int, Int) -> Unit,
        onDragEnd: () -> Unit,
        dropRange: (Int) -> IntRange,
        onClick: (Any) -> Unit,
    ) -> GridReorderState,
): ServerReorder {
    val dragged = remember { mutableStateOf<List<ServerEntry>?>(null) }
    // Key of the entry being dragged, kept until the drag ends
    val draggedKey = remember { arrayOfNulls<Any>(1) }
    // The provisional order is used only while enabled and while its size still matches shown, so
    // an entry added or removed mid-drag makes shown win.
    val entries = dragged.value.takeIf { enabled && it?.size == shown.size } ?: shown
    // Lets the remembered lambdas below read the latest entries without being recreated.
    val currentEntries = rememberUpdatedState(entries)

    val onMove = remember(draggedKey, currentEntries) {
        { from: Int, to: Int ->
            if (draggedKey[0] == null) draggedKey[0] = currentEntries.value.getOrNull(from)?.key
            // A null result from withItemMoved leaves the provisional order as it was.
            withItemMoved(currentEntries.value, from, to)?.let { dragged.value = it }
            Unit
        }
    }

    val onDragEnd = remember(draggedKey, lobby) {
        {
            val moved = dragged.value
            val key = draggedKey[0]
            // Clearing state first makes the list fall back to shown before the commit.
            dragged.value = null
            draggedKey[0] = null

            val movedIndex = moved?.indexOfFirst { it.key == key } ?: -1
            if (movedIndex >= 0) {
                // Only saved entries count toward the position: for [X, S1, D, S2] with D dragged
                // and X not saved, before is 1, so D goes to position 1.
                val before = moved!!.subList(0, movedIndex).count { it.kind == ServerKind.SAVED }
                lobby.servers.moveTo(moved[movedIndex], before)
            }
            Unit
        }
    }

    val dropRange = remember(currentEntries) {
        { index: Int ->
            val first = currentEntries.value.indexOfFirst { it.kind == ServerKind.SAVED }
            val last = currentEntries.value.indexOfLast { it.kind == ServerKind.SAVED }
            // Only saved entries get a drop range. For saved entries at indices 2 to 5, any saved
            // index yields 2..5, and every other index yields an empty range.
            if (currentEntries.value.getOrNull(index)?.kind == ServerKind.SAVED) first..last
            else IntRange.EMPTY
        }
    }

    val onClick = remember(currentEntries, lobby) {
        { key: Any -> currentEntries.value.firstOrNull { it.key == key }?.let { lobby.select(it.data) }; Unit }
    }

    val state = create(onMove, onDragEnd, dropRange, onClick)
    // Reruns when enabled or state changes; disabling cancels any drag and clears the provisional
    // order.
    LaunchedEffect(state, enabled) {
        if (!enabled) {
            state.cancel()
            dragged.value = null
            draggedKey[0] = null
        }
    }
    return ServerReorder(entries, state)
}
