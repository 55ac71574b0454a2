/*
 * Draws a horizontal strip of up to four pinned servers and realms in the lobby. Each is a chip
 * that joins its target on click, offers move and unpin actions in a context menu, and can be
 * dragged sideways to reorder. PinnedServersStrip resolves pins into chips and passes their keys
 * to a remembered ChipReorder. ChipLayout measures the chips, reports their slots to that reorder
 * and places each chip at the x it returns, while chipDrag turns movement past touch slop into
 * start, move and end calls on it. The reorder's dragging and dragged ids are read by chipLift, to
 * raise the dragged chip, and by each chip's click handler, to ignore the click that ends a drag.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import org.melmevik.oneconfig.api.ui.v1.components.MenuAction
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TooltipBox
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPlacement
import org.melmevik.oneconfig.api.ui.v1.components.contextMenu
import org.melmevik.oneconfig.api.ui.v1.components.oneConfigClickable
import org.melmevik.oneconfig.api.ui.v1.components.rememberHoverState
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.PolyPlusRecentServers
import org.melmevik.polyplus.client.gui.ThemedIcon

internal const val PIN_ICON = "star"

/**
 * Filled star drawn by PinnedMark and on the Unpin from home action.
 */
internal const val PINNED_ICON = "star-filled"

/**
 * Height shared by the strip, the chip layout and every chip row, so chips fill the strip
 * vertically.
 */
private val StripHeight = 32.dp
private val ChipIcon = 22.dp
private val MarkSize = 14.dp
/**
 * Gap used both in ChipLayout's width arithmetic and between the mark and the chip area.
 */
private val ChipGap = 6.dp
private val ChipRadius = 16.dp
/**
 * Shadow elevation the dragged chip animates up to.
 */
private val LiftElevation = 10.dp

/** Identity of a pinned server: its address, trimmed and lower-cased. */
internal fun pinKey(entry: ServerEntry) = entry.data.ip.trim().lowercase()

/**
 * Keeps one ChipReorder per call site for the life of the composition, but reassigns its base
 * order and commit callback on every recomposition, so a drag starts from the current pin order
 * and reports through the latest callback.
 */
@Composable
private fun rememberChipReorder(ids: List<String>, commit: (List<String>) -> Unit): ChipReorder {
    val scope = rememberCoroutineScope()
    val reorder = remember { ChipReorder(scope) }
    reorder.base = ids
    reorder.commit = commit
    return reorder
}

/**
 * Lays the chips out left to right, each capped to an equal share of the width, and places them
 * at the reorder's current x so a dragged chip floats above the rest.
 */
@Composable
private fun ChipLayout(reorder: ChipReorder, modifier: Modifier, content: @Composable () -> Unit) {
    Layout(content, modifier.onPlaced { reorder.strip = it }) { measurables, constraints ->
        val gap = ChipGap.roundToPx()
        val count = measurables.size
        // Width left for chips after the gaps. Only count minus one is clamped at zero, so an
        // empty list subtracts nothing. Example: maxWidth 400 px, a 6 px gap and 3 chips give 400
        // - 12 = 388.
        val room = if (constraints.hasBoundedWidth) constraints.maxWidth - gap * (count - 1).coerceAtLeast(0) else Constraints.Infinity
        // Each chip's width cap is an equal share of that room: 388 / 3 = 129 px in the example.
        // With no chips or an unbounded width, the cap is lifted. Chips narrower than the cap keep
        // their own width, because the minimum is zero.
        val slot = if (count != 0 && room != Constraints.Infinity) (room / count).coerceAtLeast(0) else Constraints.Infinity
        val child = Constraints(
            maxWidth = slot,
            maxHeight = if (constraints.hasBoundedHeight) constraints.maxHeight else Constraints.Infinity,
        )
        val placeables = measurables.map { it.measure(child) }
        // Ids come from the layoutId that each chip Box sets; a child without a String id gets the
        // empty string.
        val ids = measurables.map { it.layoutId as? String ?: "" }
        val lefts = ArrayList<Float>(count)
        var x = 0
        // Resting left edge of each chip in order: each is the previous edge plus that chip's
        // width and one gap.
        placeables.forEach {
            lefts.add(x.toFloat())
            x += it.width + gap
        }
        // Total row width without the trailing gap; zero when there are no chips.
        val used = (x - gap).coerceAtLeast(0)
        // The reorder gets ids, resting lefts, widths and used width on every measure, before
        // placement asks it for x.
        reorder.measured(ids, lefts, placeables.map { it.width.toFloat() }, used.toFloat())
        // A bounded layout takes the full offered width so the weight given by the strip is kept;
        // otherwise it wraps the chips.
        val width = if (constraints.hasBoundedWidth) constraints.maxWidth else used
        val height = constraints.constrainHeight(placeables.maxOfOrNull { it.height } ?: 0)
        layout(width, height) {
            placeables.forEachIndexed { i, placeable ->
                val id = ids[i]
                // The x comes from the reorder and may differ from the resting left during a drag.
                // The dragged chip gets z-index 1 so it draws over the others, and every chip is
                // centred vertically.
                placeable.place(
                    reorder.x(id, lefts[i]).roundToInt(),
                    (height - placeable.height) / 2,
                    if (id == reorder.dragging) 1f else 0f,
                )
            }
        }
    }
}

/**
 * Records each chip's layout coordinates under its id, then runs a drag gesture that restarts
 * whenever the reorder or id changes.
 */
private fun Modifier.chipDrag(reorder: ChipReorder, id: String): Modifier =
    onGloballyPositioned { reorder.handles[id] = it }
        .pointerInput(reorder, id) {
            awaitEachGesture {
                // Down is awaited even if another handler already consumed it, so the chip's click
                // handling does not keep drags from starting.
                val down = awaitFirstDown(requireUnconsumed = false)
                // A pointer that lifts or is consumed before passing touch slop ends this gesture
                // without a drag, leaving the press to act as a click.
                val start = awaitSlop(down.id, down.position) ?: return@awaitEachGesture
                // Positions go through reorder.local; if it yields null, the gesture is dropped
                // before start is called.
                reorder.start(id, reorder.local(id, start) ?: return@awaitEachGesture)
                // Every move is consumed so nothing else reacts to it. end runs once drag returns,
                // whether the pointer lifted or the drag was cancelled.
                drag(down.id) { change ->
                    reorder.local(id, change.position)?.let(reorder::move)
                    change.consume()
                }
                reorder.end()
            }
        }

/** Waits until [pointer] travels past touch slop from [origin]; null if it lifts or is consumed first. */
internal suspend fun AwaitPointerEventScope.awaitSlop(pointer: PointerId, origin: Offset): Offset? {
    // Example: with a touch slop of 8 px, a move to 5 px from origin keeps waiting, and one to 9
    // px returns that position.
    while (true) {
        val event = awaitPointerEvent()
        // An event that no longer carries this pointer ends the wait.
        val change = event.changes.firstOrNull { it.id == pointer } ?: return null
        // Scroll events are skipped rather than ending the wait, so the wheel does not cancel a
        // pending drag.
        if (event.type == PointerEventType.Scroll) continue
        if (!change.pressed || change.isConsumed) return null
        if ((change.position - origin).getDistance() > viewConfiguration.touchSlop) {
            // Consuming the change that crosses the slop claims the movement for the drag.
            change.consume()
            return change.position
        }
    }
}

@Composable
private fun Modifier.chipLift(reorder: ChipReorder, id: String): Modifier {
    val theme = OneConfigTheme.current
    // Elevation animates between zero and LiftElevation as this chip starts or stops being
    // dragged.
    val elevation by animateDpAsState(if (reorder.dragging == id) LiftElevation else 0.dp)
    // No shadow is drawn when the theme disables shadows or the animation has settled at zero;
    // clipping is off.
    if (theme.shadowEnabled && elevation > 0.dp) {
        return shadow(elevation, OneConfigTheme.shape(ChipRadius), false, theme.shadowColor, theme.shadowColor)
    }
    return this
}

@Composable
fun PinnedServersStrip(lobby: LobbyShell, modifier: Modifier = Modifier) {
    val servers = lobby.servers
    val byAddress = servers.pinned.associateBy(::pinKey)
    val realms = LobbyRealms.available()
    // Only the first four pins are considered, so fewer than four chips can show even when more
    // pins exist. Server pins resolve by address with the same trim and lower-case as pinKey, and
    // unmatched ones are dropped. Realm pins are dropped when realms are unavailable; otherwise
    // each carries whatever find returns, which the chip handles being null.
    val shown = servers.pins.take(4).mapNotNull { pin ->
        if (!pin.isRealm) {
            byAddress[pin.ip.trim().lowercase()]?.let(::ServerPinChip)
        } else if (realms) {
            RealmPinChip(pin, LobbyRealms.find(pin.realm))
        } else {
            null
        }
    }
    // Nothing, not even the mark, is drawn when no pin resolves.
    if (shown.isEmpty()) return
    val byKey = shown.associateBy { it.key }
    val order = shown.map { it.key }
    // A finished drag commits the new key order back to the server list.
    val reorder = rememberChipReorder(order) { servers.setPinnedOrder(it) }
    Row(
        modifier.fillMaxWidth().height(StripHeight),
        horizontalArrangement = Arrangement.spacedBy(ChipGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PinnedMark()
        // Weight 1 gives the chip layout all the space after the mark.
        ChipLayout(reorder, Modifier.weight(1f).height(StripHeight)) {
            // Chips are emitted in the reorder's shown order; ids without a matching chip are
            // skipped.
            reorder.shown.forEach { id ->
                val entry = byKey[id] ?: return@forEach
                // key(id) ties each chip's composition state, such as hover and animation, to its
                // id, so the state moves with the chip when it is reordered.
                key(id) {
                    Box(Modifier.layoutId(id).chipLift(reorder, id)) {
                        // Position among all pins, found by normalized address, for the move
                        // actions; it is -1 when nothing matches, which disables both moves.
                        val index = servers.pins.indexOfFirst { it.ip.trim().lowercase() == id }
                        when (entry) {
                            is ServerPinChip -> PinnedChip(lobby, entry.entry, index, servers.pins.size, reorder, Modifier.chipDrag(reorder, id))
                            is RealmPinChip -> RealmChip(lobby, entry, index, servers.pins.size, reorder, Modifier.chipDrag(reorder, id))
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun PinnedChip(lobby: LobbyShell, entry: ServerEntry, index: Int, count: Int, reorder: ChipReorder, drag: Modifier) {
    val servers = lobby.servers
    val data = entry.data
    val name = data.shownName
    val hover = rememberHoverState()
    val id = pinKey(entry)
    // Pings the server when the chip first appears and again whenever its data object changes.
    LaunchedEffect(data) { servers.ping(data) }
    // Read so the chip recomposes when this server's ping state changes.
    servers.revision
    ServerRevisions.of(data)
    PlayerSampleTooltip(data, name = name) {
        Row(
            Modifier.height(StripHeight)
                .cardFrame(false, hover.hovered || reorder.dragging == id)
                .contextMenu { pinnedMenuItems(lobby, entry, index, count) }
                .hoverable(hover.interactionSource)
                .oneConfigClickable("Join $name", {
                    // The release of a drag arrives as a click; swallow it instead of joining.
                    if (reorder.dragged == id) {
                        // Clearing the marker lets the next click on this chip join normally.
                        reorder.dragged = null
                    } else {
                        lobby.join(data)
                    }
                })
                .then(drag)
                .padding(start = 5.dp, end = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ServerIcon(data, servers.revision, ChipIcon)
            Text(
                name,
                style = OneConfigTheme.current.typography.small.copy(fontWeight = FontWeight.Medium),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
        }
    }
}

/**
 * Pin moves sit right after the first server menu entry; if the server menu is empty, only the
 * moves remain.
 */
private fun pinnedMenuItems(lobby: LobbyShell, entry: ServerEntry, index: Int, count: Int): List<MenuAction> {
    val items = serverMenuItems(lobby, entry)
    return items.take(1) + pinMoves(lobby, index, count) + items.drop(1)
}

/**
 * Example: with 3 pins, index 0 allows only right, 1 allows both and 2 allows only left; a
 * negative index allows neither.
 */
private fun pinMoves(lobby: LobbyShell, index: Int, count: Int): List<MenuAction> = listOf(
    MenuAction("Move left", { lobby.servers.movePinned(index, index - 1) }, enabled = index > 0),
    MenuAction("Move right", { lobby.servers.movePinned(index, index + 1) }, enabled = index in 0 until count - 1),
)

@Composable
private fun RealmChip(lobby: LobbyShell, chip: RealmPinChip, index: Int, count: Int, reorder: ChipReorder, drag: Modifier) {
    val realm = chip.realm
    // Falls back to the name stored in the pin when the realm was not found.
    val name = realm?.name ?: chip.pin.name
    val hover = rememberHoverState()
    val id = chip.key
    // A known realm shows its name and status joined by a middle dot; an unknown one shows only
    // the name.
    TooltipBox(realm?.let { "$name \u00b7 ${it.status}" } ?: name, Modifier, TooltipPlacement.AboveCenter, Dp.Unspecified) {
        Row(
            Modifier.height(StripHeight)
                .cardFrame(false, hover.hovered || reorder.dragging == id)
                .contextMenu { realmPinMenuItems(lobby, chip, index, count) }
                .hoverable(hover.interactionSource)
                .oneConfigClickable("Join $name", {
                    // The release of a drag arrives as a click; swallow it instead of joining.
                    if (reorder.dragged == id) {
                        reorder.dragged = null
                    } else {
                        // Uses the realm id stored in the pin rather than the looked-up realm, so
                        // the call is the same whether or not the realm resolved.
                        lobby.playRealm(chip.pin.realm)
                    }
                })
                .then(drag)
                .padding(start = 5.dp, end = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A resolved realm shows its head; otherwise a muted block icon is drawn.
            if (realm != null) {
                RealmHead(realm, ChipIcon)
            } else {
                ThemedIcon("assets/polyplus/mainmenu/minecraft-block.svg", OneConfigTheme.current.mutedText, ChipIcon)
            }
            Text(
                name,
                style = OneConfigTheme.current.typography.small.copy(fontWeight = FontWeight.Medium),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
        }
    }
}

private fun realmPinMenuItems(lobby: LobbyShell, chip: RealmPinChip, index: Int, count: Int): List<MenuAction> {
    val realm = chip.realm
    // Unpinning updates the stored pin, then rebuilds the server list so the strip loses the chip.
    val unpin = MenuAction("Unpin from home", {
        PolyPlusRecentServers.setRealmPinned(chip.pin.realm, chip.pin.name, false)
        lobby.servers.rebuild()
    }, PINNED_ICON)
    if (realm == null) {
        // The realm isn't loaded: offer to open Realms instead of its own actions.
        return listOf(MenuAction("Open in Realms", lobby::openRealms, "assets/polyplus/mainmenu/minecraft-block.svg")) +
            pinMoves(lobby, index, count) + unpin
    }
    // With the realm loaded, its own menu is used, with pin moves inserted after the first entry
    // as for servers.
    val items = realmMenuItems(lobby, realm)
    return items.take(1) + pinMoves(lobby, index, count) + items.drop(1)
}

@Composable
fun PinnedMark() {
    // Accent-coloured filled star that leads the strip.
    ThemedIcon(PINNED_ICON, OneConfigTheme.accent, MarkSize)
}
