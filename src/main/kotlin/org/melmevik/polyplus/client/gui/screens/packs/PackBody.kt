/*
 * Renders the pack editor body for a PackSession: a toolbar, an Available and a Selected column of
 * pack and folder rows, a floating drag ghost and the dialog the session currently holds. PackBody
 * builds the line lists from the session's selected and available packs, the search query, the
 * filter and the browsed folder. It passes a PackView, which bundles the session, a PackDragState,
 * a focus requester and all packs, down to the columns, rows and menus. Rows, folder rows and
 * breadcrumbs report their bounds to the shared drag state while composed and unregister on
 * dispose; a release goes through handleDrop, which turns the drag result into session calls. The
 * end of the file holds small state and callback helpers and a lazily linked type switch over
 * PackLine.
 */
package org.melmevik.polyplus.client.gui.screens.packs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.ui.text.style.TextOverflow
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.components.ScrollContainer
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.lobbyshell.card
import androidx.compose.foundation.clickable
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import androidx.compose.ui.draw.alpha
import org.melmevik.oneconfig.api.ui.v1.components.contextMenu
import androidx.compose.foundation.layout.heightIn
import org.melmevik.oneconfig.api.ui.v1.components.Badge
import org.melmevik.oneconfig.api.ui.v1.components.BadgeTone
import org.melmevik.oneconfig.api.ui.v1.components.TooltipBox
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPlacement
import org.melmevik.oneconfig.api.ui.v1.components.DropdownMenu
import org.melmevik.oneconfig.api.ui.v1.components.Placement
import org.melmevik.oneconfig.api.ui.v1.components.MenuAction
import org.melmevik.oneconfig.api.ui.v1.components.MenuEntry
import org.melmevik.oneconfig.api.ui.v1.components.MenuSeparator
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.ui.composed
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.foundation.layout.size
import org.melmevik.polyplus.client.gui.ThemedIcon
import androidx.compose.foundation.Image
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.melmevik.oneconfig.api.ui.v1.components.Icon
import androidx.compose.animation.core.VectorConverter
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.zIndex
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.melmevik.oneconfig.api.ui.v1.components.TextPromptDialog
import org.melmevik.polyplus.client.gui.screens.world.ConfirmDialog
import org.melmevik.polyplus.client.gui.screens.world.DialogSpec
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.round
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigUITheme
import java.lang.invoke.MethodHandles

/**
 * Side of the square frame behind each pack and folder icon; the folder row's trailing arrow box
 * is 8dp smaller, so 28dp.
 */
private val PackIconSize = 36.dp

/**
 * Minimum height of a pack or folder card; a card grows past it when description lines wrap.
 */
private val PackRowHeight = 52.dp

/**
 * Gap between rows in a column; PackBody also converts it to pixels for the drag state, so both
 * sides work from the same spacing.
 */
private val RowSpacing = 2.dp

/**
 * Interval of the session tick loop in PackBody, about 20 ticks a second.
 */
private const val PACK_TICK_MILLIS = 50L

/**
 * How often the drag is polled for an edge scroll while a pack is held near a column's edge.
 */
private const val EDGE_SCROLL_MILLIS = 16L

/**
 * How much the ghost row grows when it is lifted, scaled by the lift.
 */
private const val LIFT_SCALE = 0.03f

private const val OUTSIDE_REASON = "This pack isn't in the main pack folder."

/**
 * The body of the pack editor: the toolbar, the two pack columns, the drag ghost and the dialogs.
 *
 * @param session the session to render.
 * @param trailing content placed in a row below the columns, given whether any packs are selected.
 */
@Composable
fun PackBody(
    session: PackSession,
    modifier: Modifier = Modifier,
    trailing: @Composable (RowScope.(selected: Boolean) -> Unit)? = null,
) {
    // Calls session.tick() every 50 ms while this session is shown; the loop is cancelled when the
    // session changes or the body leaves composition.
    LaunchedEffect(session) {
        while (true) {
            delay(PACK_TICK_MILLIS)
            session.tick()
        }
    }
    // Flushes pending session writes when the body leaves composition or is handed a different
    // session.
    DisposableEffect(session) {
        onDispose {
            session.flushWrite()
        }
    }
    // One drag state per session, so switching sessions drops any drag in flight and every
    // registered row bound.
    val drag = remember(session) { PackDragState() }
    // Set again on every recomposition, so the drag state follows the session's folder setting
    // without observing it itself.
    drag.folderDrops = session.foldersEnabled
    val density = LocalDensity.current
    // Row spacing in pixels, e.g. 2dp at density 2 gives 4px.
    drag.spacing = with(density) { RowSpacing.toPx() }
    // Polls about every 16 ms. edgeScroll returns the scroll state to move and by how much, or
    // null when no edge scroll is due, in which case the loop just waits for the next poll.
    LaunchedEffect(drag) {
        while (true) {
            delay(EDGE_SCROLL_MILLIS)
            val advance = drag.edgeScroll() ?: continue
            // scrollBy suspends until the scroll is applied, so the next poll starts only after
            // it.
            advance.first.scrollBy(advance.second)
        }
    }
    // Focus target for the column row; row clicks request it so Enter and Delete reach the key
    // handler below.
    val focus = remember { FocusRequester() }
    // The search text starts empty and is cleared whenever a different session is shown.
    var query by remember(session) { mutableStateOf("") }
    // Recomputed only when the session's revision changes, so a change the session makes shows
    // here only if it bumps the revision.
    val selected = remember(session, session.revision) { session.selected() }
    // Also recomputed when the sort changes.
    val available = remember(session, session.revision, session.sort) { session.available() }
    // Both sides together, which the filter counts and the folder listings are taken from.
    val everything = remember(selected, available) { selected + available }
    // A non-blank query or any filter other than All counts as filtering.
    val filtering = query.isNotBlank() || session.filter != PackFilter.All
    // A filter is a flat search, so folders are only browsed while nothing filters.
    val browsing = session.foldersEnabled && !session.flat && !filtering
    // Falls back to the root "" when not browsing or when the stored folder no longer exists, e.g.
    // after it was deleted.
    val folder = if (browsing && session.folders.exists(session.folder)) session.folder else ""
    // Per-filter counts over both sides with no query applied, so each count is how many packs
    // that filter matches on its own.
    val counts = remember(everything) {
        PackFilter.entries.associateWith { filter -> everything.count { filter.accepts(it) } }
    }
    // The available column lists the current folder's subfolders and packs while browsing, and a
    // flat filtered list otherwise.
    val availableLines: List<PackLine> = remember(available, everything, query, session.filter, browsing, folder) {
        // Flat mode: available packs that pass both the filter and the query, kept in the order
        // available() gave them.
        if (!browsing) {
            available.filter { session.filter.accepts(it) && it.matches(query) }.map(PackLine::Item)
        } else {
            // Folder lines come first, then packs directly in the current folder; subfolders are
            // looked up across all packs, while the packs themselves come only from the available
            // side.
            buildList {
                session.folders.children(everything, folder).forEach { add(PackLine.Folder(it)) }
                session.folders.directPacks(available, folder).forEach { add(PackLine.Item(it)) }
            }
        }
    }
    // The selected column never holds folders.
    val selectedLines: List<PackLine> = remember(selected, query, session.filter) {
        // The same filter and query test as the flat available list, applied to the selected packs
        // in their order.
        selected.filter { session.filter.accepts(it) && it.matches(query) }.map(PackLine::Item)
    }
    // Rebuilt on each recomposition, so rows and menus always see the current packs and browsing
    // state.
    val view = PackView(session, drag, focus, everything, browsing, !browsing || session.foldersEnabled)
    // Root position of the Box below; the ghost subtracts it to turn root coordinates into offsets
    // inside the Box.
    var origin by remember { mutableStateOf(Offset.Zero) }
    Box(
        modifier = modifier
            .fillMaxSize()
            .onGloballyPositioned { origin = it.positionInRoot() },
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            PackToolbar(session, query, { query = it }, counts)
            // The key shortcuts sit on this focusable row, so they only fire while it holds focus.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .focusRequester(focus)
                    .focusable()
                    // Enter toggles the picked packs, Delete asks to delete them.
                    .onKeyEvent { event ->
                        if (
                            event.type != KeyEventType.KeyDown || session.dialog != null || session.picked.isEmpty()
                        ) {
                            // Key-ups, keys pressed while a dialog is open and keys with nothing
                            // picked are left unhandled for other handlers.
                            return@onKeyEvent false
                        }
                        when (event.key) {
                            Key.Enter, Key.NumPadEnter -> {
                                // Toggles every picked pack, handed over as a list copy of the
                                // picked ids; the key is consumed.
                                session.toggle(session.picked.toList())

                                true
                            }
                            Key.Delete -> {
                                // Hands the picked items to askDelete; the key is consumed either
                                // way.
                                session.askDelete(session.pickedItems())

                                true
                            }
                            else -> false
                        }
                    },
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The Available column's empty text takes the first case that holds: a filter,
                // then a non-root folder, then the root.
                PackColumn(
                    side = PackSide.Available,
                    path = folder,
                    lines = availableLines,
                    empty = when {
                        filtering -> "No packs match."
                        folder.isNotEmpty() -> "This folder is empty. Drag packs here to move them in."
                        else -> "Every pack is in use."
                    },
                    view = view,
                    modifier = Modifier.weight(1f),
                )
                // The Selected column always gets the root path, since it never lists folders.
                PackColumn(
                    side = PackSide.Selected,
                    path = "",
                    lines = selectedLines,
                    empty = if (filtering) "No packs match." else "No packs selected. Drag packs here to turn them on.",
                    view = view,
                    modifier = Modifier.weight(1f),
                )
            }
            // The trailing row exists only when content is given; the weighted spacer pushes that
            // content to the right edge.
            if (trailing != null) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Spacer(Modifier.weight(1f))
                    // Tells the trailing content whether any pack is selected at all, not just
                    // among the filtered lines.
                    trailing(selected.isNotEmpty())
                }
            }
        }
        // Drawn after the columns inside the same Box, so the ghost and the dialogs sit above
        // them.
        PackGhost(view, origin)
        PackDialogs(session)
    }
}

/** One column: a small header (crumbs + actions) and the pack area. */
@Composable
private fun PackColumn(
	side: PackSide,
	path: String,
	lines: List<PackLine>,
	empty: String,
	view: PackView,
	modifier: Modifier,
) {
	val session = view.session
	val drag = view.drag
	val theme = OneConfigTheme.current
	val accent = OneConfigTheme.accent
	// One scroll state per column, also handed to the drag state so an edge scroll can move this
	// column.
	val scroll = rememberScrollState()
	// Packs in this column, in order; lines that are not packs are skipped.
	val packs = lines.mapNotNull { (it as? PackLine.Item)?.item }
	// Ids of the listed packs in display order, passed down as the visible list for clicks and
	// drag sets.
	val shown = packs.map { it.id }
	// What a drag may pick up here.
	val takeable = packs.filter {
		if (side == PackSide.Available) it.canSelect || it.file != null
		else !it.fixed || it.canUnselect
	}.map { it.id }.toSet()
	// Picked ids limited to this column's listed packs, in display order, so the count and the
	// transfer button ignore packs on the other side or hidden by the filter.
	val picked = shown.filter { it in session.picked }
	// True when the drag state wants the drop gap after the last line of this column.
	val showGapAtEnd = drag.gapBefore(side, null)

	Column(
		modifier.fillMaxSize(),
		verticalArrangement = Arrangement.spacedBy(6.dp),
	) {
		// Crumbs on the left, actions pushed to the right.
		Row(
			Modifier
				.fillMaxWidth()
				.padding(start = 4.dp)
				.height(ControlSize.Compact.height),
			horizontalArrangement = Arrangement.spacedBy(4.dp),
			verticalAlignment = Alignment.CenterVertically,
		) {
			// Only the Available column in folder view gets breadcrumbs; otherwise the header is a
			// plain title.
			if (side == PackSide.Available && view.foldered) {
				if (path.isNotEmpty()) {
					// The back button appears only below the root and moves to the parent of the
					// current path.
					IconButton("left-arrow", "Back", { session.folder = PackFolders.parentOf(path) }, size = ControlSize.Compact)
				}
				Breadcrumbs(path, view, Modifier.weight(1f))
			} else {
				Text(
					if (side == PackSide.Available) "Available" else "Selected",
					Modifier.weight(1f),
					color = theme.textColor,
					style = theme.typography.bodyMedium,
					maxLines = 1,
					overflow = TextOverflow.Ellipsis,
				)
			}

			// With packs picked, the header shows their count and a button that sends exactly
			// those to the other side; otherwise it shows how many packs are listed.
			if (picked.isNotEmpty()) {
				Text("${picked.size} picked", color = theme.mutedText, style = theme.typography.small, maxLines = 1)
				if (side == PackSide.Available) {
					IconButton("right-arrow", "Turn on picked packs", { session.transfer(side, picked) }, size = ControlSize.Compact)
				} else {
					IconButton("left-arrow", "Turn off picked packs", { session.transfer(side, picked) }, size = ControlSize.Compact)
				}
			} else {
				// Otherwise, how many packs are shown.
				Text("${packs.size}", color = theme.mutedText, style = theme.typography.small, maxLines = 1)
			}

			if (side == PackSide.Available) {
				// New folder is left out where PackFolders allows no further folder under this
				// path.
				if (view.foldered && PackFolders.canAddFolder(path)) {
					IconButton("plus", "New folder", { session.dialog = PackDialog.NewFolder(path, emptyList()) }, size = ControlSize.Compact)
				}
				// Turns on only the listed packs that can be selected, and is disabled when none
				// can.
				IconButton("select-all", "Turn on every pack shown", { session.transfer(side, packs.filter { it.canSelect }.map { it.id }) }, size = ControlSize.Compact, enabled = packs.any { it.canSelect })
			} else {
			// Turns off only the listed packs that can be unselected, and is disabled when none
			// can.
			IconButton("x-circle", "Turn off every pack shown", { session.transfer(side, packs.filter { it.canUnselect }.map { it.id }) }, size = ControlSize.Compact, enabled = packs.any { it.canUnselect })
			}
		}

		// The border marks this column as the drop target during a drag.
		val shape = OneConfigTheme.shape(14.dp)
		// Reports this box's bounds and scroll state on every placement, so the drag state can
		// hit-test and scroll the column; while targeted it gets the accent border.
		Box(
			Modifier.weight(1f).fillMaxWidth().card(14.dp)
				.then(if (drag.columnTargeted(side)) Modifier.border(2.dp, accent, shape) else Modifier)
				.onGloballyPositioned { drag.column(side, it, scroll) }
				.padding(6.dp),
			contentAlignment = Alignment.TopStart,
		) {
			// The empty message shows unless a drop gap is due at the end.
			if (lines.isEmpty() && !showGapAtEnd) {
				Text(
					empty,
					Modifier.align(Alignment.Center).padding(horizontal = 12.dp),
					color = theme.textColorSecondary,
					style = theme.typography.small,
				)
			} else ScrollContainer(scroll, Modifier.fillMaxSize(), showScrollbar = true) {
				// A non-empty column scrolls its lines inside the card with the scroll state
				// registered above.
				PackColumnLines(lines, showGapAtEnd, drag, side, view, shown, takeable)
			}
		}
	}
}

// Draws the folder path as a row of clickable segments.
@Composable
private fun Breadcrumbs(path: String, view: PackView, modifier: Modifier) {
    val theme = OneConfigTheme.current
    // Splits the path on '/', e.g. "a/b" gives ["a", "b"]; the root gives no parts.
    val parts = if (path.isEmpty()) emptyList() else path.split('/')
    // Root crumb "" plus one per depth. Ancestors are clickable; only the directory you're
    // currently in is inert.
    val crumbs = listOf("" to "Available") + parts.indices.map { i ->
        parts.take(i + 1).joinToString("/") to parts[i]
    }

    // For "a/b" the crumbs are ("", Available), ("a", a) and ("a/b", b): each pairs the full path
    // up to that depth with its label.
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) {
        crumbs.forEachIndexed { i, (crumb, label) ->
            val isCurrent = i == crumbs.lastIndex
            // A slash goes before every crumb but the root.
            if (i > 0) Text("/", color = theme.mutedText, style = theme.typography.small, maxLines = 1, softWrap = false)
            // True while a drag hovers this crumb as a folder target, which tints it.
            val targeted = view.drag.folderTargeted(crumb)
            // Crumb keys carry their own prefix, apart from the "folder:" keys of folder rows,
            // even when both name the same path.
            val rootKey = "crumb:$crumb"
            // Unregisters the crumb's drop spot when it leaves composition, e.g. when navigating
            // up removes it.
            DisposableEffect(rootKey) {
                onDispose { view.drag.forgetFolder(rootKey) }
            }
            // Only the current crumb takes leftover width, without filling it, so a long name
            // ellipsizes instead of pushing ancestors out; clicks are enabled only on ancestors
            // and open that path.
            val clickModifier = Modifier
                .then(if (isCurrent) Modifier.weight(1f, fill = false) else Modifier)
                .clip(OneConfigTheme.shape(6.dp))
                .then(if (targeted) Modifier.background(OneConfigTheme.accent.copy(alpha = 0.22f)) else Modifier)
                .onGloballyPositioned {
                    // Only ancestor crumbs act as drop targets for dragged packs.
                    if (isCurrent) view.drag.forgetFolder(rootKey) else view.drag.folderSpot(rootKey, crumb, it)
                }
                .clickable(enabled = !isCurrent) { view.session.folder = crumb }
                .padding(horizontal = 4.dp, vertical = 2.dp)
            Box(clickModifier) {
                Text(
                    label,
                    color = if (isCurrent) theme.textColor else theme.textColorSecondary,
                    style = theme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                )
            }
        }
    }
}

/**
 * A placeholder as tall as the dragged card, tinted and outlined, where a drop would land.
 */
@Composable
private fun DropGap(drag: PackDragState) {
    val accent = OneConfigTheme.accent
    // Uses the drag state's card height, so the gap reserves the space the pack would take.
    val h = with(LocalDensity.current) { drag.cardSize.height.toDp() }
    val shape = OneConfigTheme.shape(10.dp)
    // Starts fully shown under reduced motion; otherwise fades in over 120 ms once composed.
    val shown = remember { Animatable(if (Motion.reduced) 1f else 0f) }
    LaunchedEffect(Unit) {
        if (!Motion.reduced) {
            shown.animateTo(1f, tween(120))
        }
    }
    Box(
        Modifier
            .fillMaxWidth()
            .height(h)
            .graphicsLayer { alpha = shown.value }
            .clip(shape)
            .background(accent.copy(alpha = 0.08f))
            .border(1.dp, accent.copy(alpha = 0.5f), shape),
    )
}

/**
 * Applies the drag state's result when a pack or folder row is released.
 */
private fun handleDrop(view: PackView) {
    val s = view.session
    // A null result from finish() means no drop is applied; a null target (released outside every
    // column and folder) changes nothing.
    val (payload, target) = view.drag.finish() ?: return
    // A folder target moves every dragged id into that folder's path, whichever side the drag came
    // from.
    when (target) {
        null -> Unit
        is PackDropTarget.Column -> when (target.side) {
            // A drop on Selected asks the session to place, at the anchor the drag state chose,
            // only the ids the session still puts on a side.
            PackSide.Selected -> s.request(PackPlacement(payload.ids.filter { s.sideOf(it) != null }, target.anchor, true))
            // A drop on Available only turns packs off when they came from Selected; dragging
            // within Available changes nothing.
            PackSide.Available -> if (payload.from == PackSide.Selected) s.unselect(payload.ids)
        }
        is PackDropTarget.Folder -> s.movePacks(payload.ids, target.path)
    }
}

// ---- drag-and-drop ----------------------------------------------------------------------------

/**
 * One pack row: registers itself with [PackDragState] while composed, reports its position,
 * hides while it is the dragged or landing row, and wraps the [PackCard] in the context menu,
 * hover highlight, selection tint and drag gesture.
 */
@Composable
private fun PackRow(
    item: PackItem,
    side: PackSide,
    visible: List<String>,
    movable: (String) -> Boolean,
    view: PackView,
) {
    val session = view.session
    val drag = view.drag
    val accent = OneConfigTheme.accent
    // Picked, not turned on: this only drives the accent tint.
    val selected = item.id in session.picked
    // The row that started the drag stays composed but collapses and turns invisible, so it keeps
    // its registration while the ghost stands in for it.
    val isHost = drag.hidden(item.id)
    // Hidden while the ghost flies to this row, so the card doesn't show twice.
    val isLanding = drag.landingHides(item.id)

    // Removes the row from the drag state when it leaves composition or its side or id changes.
    DisposableEffect(side, item.id) { packRowDispose(drag, side, item) }

    val shape = OneConfigTheme.shape(10.dp)

    // The hover highlight is off during any drag and on the dragged row; clicks go through
    // onPackRowClick and a release runs handleDrop.
    Box(
        Modifier
            .fillMaxWidth()
            // Collapse the row while it is the one being dragged.
            .collapsedWhen(isHost)
            .onGloballyPositioned { packRowPlaced(drag, side, item, it) }
            .animatePlacement(isHost || isLanding)
            // Invisible while dragged or while it is the landing row.
            .alpha(if (isHost || isLanding) 0f else 1f)
            .contextMenu { packMenu(item, side, visible, view) }
            .clip(shape)
            // No hover highlight while a drag is in progress or on the dragged row.
            .rowHover(drag.payload == null && !isHost)
            // Selected rows get an accent tint.
            .then(if (selected) Modifier.background(accent.copy(alpha = 0.16f)) else Modifier)
            .packGesture(
                drag,
                key = item.id,
                payload = {
                    // Only movable ids are dragged; an immovable row starts no drag.
                    val ids = session.dragIds(side, item.id, visible).filter(movable)
                    if (!movable(item.id) || ids.isEmpty()) null else {
                        // sources collects the folders of the dragged packs, and movable is true
                        // only when every dragged pack has a file in the pack folder.
                        PackDragPayload(
                            from = side,
                            ids = ids,
                            item = item,
                            folder = null,
                            sources = ids
                                .mapNotNull { fid -> view.everything.firstOrNull { it.id == fid }?.folder }
                                .toSet(),
                            movable = ids.all { fid -> view.everything.firstOrNull { it.id == fid }?.file != null },
                        )
                    }
                },
                onClick = { click -> onPackRowClick(session, side, item, visible, view, click) },
                onDrop = { handleDrop(view) },
            ),
    ) {
        PackCard(item, side, visible, view, interactive = true)
    }
}

/** Draws a single pack row: icon, title and details, and the right-hand actions. */
@Composable
private fun PackCard(
    item: PackItem,
    side: PackSide,
    visible: List<String>,
    view: PackView,
    interactive: Boolean,
) {
    val session = view.session
    val theme = OneConfigTheme.current
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = PackRowHeight)
                .padding(horizontal = 6.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        PackIcon(item, session)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = item.title,
                    modifier = Modifier.weight(1f),
                    color = theme.textColor,
                    style = theme.typography.body,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                )
                // The marker only shows on selected packs; when a pack is both required and fixed,
                // the required text wins.
                if (item.selected && (item.required || item.fixed)) {
                    TooltipBox(
                        text =
                            if (item.required) "The game needs this pack."
                            else "This pack stays in place.",
                        placement = TooltipPlacement.AboveCenter,
                    ) {
                        Text(
                            text = "!",
                            color = theme.mutedText,
                            style = theme.typography.small,
                        )
                    }
                }
            }
            // A blank description takes no line.
            if (item.description.isNotBlank()) {
                Text(
                    text = item.description,
                    color = theme.textColorSecondary,
                    style = theme.typography.small,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Skip the folder line on the unselected side when the view already groups packs by folder.
            if (item.folder.isNotEmpty() && (side == PackSide.Selected || !view.foldered)) {
                Text(
                    text = "In ${item.folder}",
                    color = theme.mutedText,
                    style = theme.typography.small,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                )
            }
            // The badge row appears only when there is a badge to show.
            if (item.server || !item.compatible) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    if (item.server) Badge("From server")
                    if (!item.compatible) Badge(item.warning, tone = BadgeTone.Warning)
                }
            }
        }
        // With interactive false, as in the ghost, the controls still draw but do nothing.
        PackActions(item = item, side = side, visible = visible, view = view, interactive = interactive)
    }
}

// Action row shown for one pack: the options, turn on/off and more-actions controls.
@Composable
private fun PackActions(item: PackItem, side: PackSide, visible: List<String>, view: PackView, interactive: Boolean) {
    val session = view.session
    // Re-evaluated whenever the pack or the session revision changes.
    val configurable = remember(item.id, session.revision) { session.optionsFor(item) }
    var open by remember { mutableStateOf(false) }

    Row(verticalAlignment = Alignment.CenterVertically) {
        if (configurable) {
            // Each action checks interactive first, so the ghost's copy of these buttons stays
            // inert.
            IconButton("settings", "Pack options", { if (interactive) session.openOptions(item) })
        }
        if (item.selected) {
            // Selected packs get Turn off and others Turn on, each disabled when the pack may not
            // change side.
            IconButton("minus", "Turn off", { if (interactive) session.unselect(item) }, enabled = item.canUnselect)
        } else {
            IconButton("plus", "Turn on", { if (interactive) session.select(item) }, enabled = item.canSelect)
        }
        // Holds the menu button and its dropdown so the menu is placed against the button.
        Box {
            // The tooltip is hidden while the menu is open.
            IconButton(
                "dots-vertical",
                "More actions",
                { if (interactive) open = !open },
                tooltip = if (!open && interactive) "More actions" else null,
                active = open,
            )
            // The ghost gets no dropdown; entries are built from packMenu, the same list as the
            // context menu, and only while the menu is open.
            if (interactive) {
                DropdownMenu(
                    open,
                    { open = false },
                    if (open) packMenu(item, side, visible, view) else emptyList(),
                    placement = Placement.BelowEnd,
                )
            }
        }
    }
}

/** A "file/" pack with no file in the pack folder that is neither required nor from a server. */
val PackItem.external: Boolean
    get() = file == null && !required && !server && id.startsWith("file/")

/** Everything you can do with a pack, or with the whole set you just selected. */
private fun packMenu(item: PackItem, side: PackSide, visible: List<String>, view: PackView): List<MenuEntry> {
    val session = view.session
    // On a picked pack the menu acts on its whole drag set; on any other pack, on that pack alone.
    val picked = if (item.id in session.picked) session.dragIds(side, item.id, visible) else listOf(item.id)
    // Ids not found among all packs are skipped; if none remain, the group falls back to the
    // clicked pack.
    val group = picked.mapNotNull { id -> view.everything.find { it.id == id } }.ifEmpty { listOf(item) }
    // Group size decides the labels and which single-pack entries appear.
    val many = group.size > 1

    val menu = mutableListOf<MenuEntry>()

    // Turn off or Turn on follows the clicked pack's state, not the rest of the group.
    if (item.selected) {
        // Enabled when at least one pack in the group can be turned off.
        menu += MenuAction(
            label = if (many) "Turn off ${group.size} packs" else "Turn off",
            icon = "minus",
            onTrigger = { session.unselect(group.map(PackItem::id)) },
            enabled = group.any(PackItem::canUnselect),
            shortcut = "Enter",
        )
        // Move to top and Move to bottom are offered only for a single pack.
        if (!many) {
            menu += MenuAction(
                label = "Move to top", icon = "up",
                onTrigger = { session.moveToTop(item) },
                enabled = item.canMoveUp,
            )
            menu += MenuAction(
                label = "Move to bottom", icon = "down",
                onTrigger = { session.moveToBottom(item) },
                enabled = item.canMoveDown,
            )
        }
    } else {
        // Turning on goes through request with no anchor and false as the last argument, unlike a
        // drop onto Selected.
        menu += MenuAction(
            label = if (many) "Turn on ${group.size} packs" else "Turn on",
            icon = "plus",
            onTrigger = { session.request(PackPlacement(group.map(PackItem::id), null, false)) },
            enabled = group.any(PackItem::canSelect),
            shortcut = "Enter",
        )
    }

    // Options appear only for a single pack that the session reports as configurable.
    if (!many && session.optionsFor(item)) {
        menu += MenuAction(
            label = "Options", icon = "settings",
            onTrigger = { session.openOptions(item) },
        )
    }

    // Packs with a file in the pack folder; the Show in folder and Move to folder entries act only
    // on these.
    val files = group.filter { it.file != null }

    // A pack outside the pack folder has no file here to show, move or delete.
    val outside = session.foldersEnabled && files.isEmpty() && group.any(PackItem::external)
    if (outside) {
        // Offer the usual actions greyed out, with the reason they can't be used.
        val why = "This pack isn't in the main pack folder."
        menu += MenuSeparator
        // These entries do nothing and stay disabled; they only carry the reason.
        menu += MenuAction(
            label = "Show in folder", icon = "external-link",
            onTrigger = {},
            enabled = false, description = why,
        )
        menu += MenuAction(
            label = "Move to folder", icon = "move",
            onTrigger = {},
            enabled = false, description = why,
        )
        menu += MenuSeparator
        menu += MenuAction(
            label = "Delete", icon = "trash",
            onTrigger = {},
            enabled = false, destructive = true, description = why,
        )
    }

    // Show in folder and Move to folder sit together: both act on those files.
    if (session.foldersEnabled && files.isNotEmpty()) {
        menu += MenuSeparator
        // Show in folder targets one pack, so a group doesn't get it.
        if (!many) {
            menu += MenuAction(
                label = "Show in folder", icon = "external-link",
                onTrigger = { session.showInFolder(item) },
            )
        }
        // Moves carry only the file-backed ids, not the whole group.
        val ids = files.map(PackItem::id)
        // Nothing to do when every pack here is already in that folder.
        val current = files.map(PackItem::folder).toSet()
        val folders = mutableListOf<MenuEntry>()
        if (current != setOf("")) {
            folders += MenuAction(
                label = "Main pack folder", icon = "folder",
                onTrigger = { session.movePacks(ids, "") },
            )
        }
        // Every known folder path except one that already holds all the files, limited to paths
        // PackFolders lets hold packs.
        folders += session.folders.allPaths(view.everything)
            .filter { current != setOf(it) && PackFolders.canHoldPacks(it) }
            .map { path ->
                MenuAction(
                    label = path, icon = "folder",
                    onTrigger = { session.movePacks(ids, path) },
                )
            }
        // A separator goes before New folder only when folder entries precede it.
        if (folders.isNotEmpty()) folders += MenuSeparator
        // The new folder goes under the folder being browsed, and these files move into it.
        folders += MenuAction(
            label = "New folder", icon = "plus",
            onTrigger = { session.dialog = PackDialog.NewFolder(session.folder, ids) },
            enabled = PackFolders.canAddFolder(session.folder),
            description = "Folders can only go 6 levels deep.",
        )
        // The entry itself does nothing; it only opens the submenu of folders.
        menu += MenuAction(
            label = "Move to folder", icon = "move",
            onTrigger = {},
            submenu = folders,
        )
    }

    // Delete follows each pack's own deletable flag, so it can cover part of a group, and the
    // label counts only those packs.
    val deletable = group.filter(PackItem::deletable)
    if (deletable.isNotEmpty()) {
        menu += MenuSeparator
        menu += MenuAction(
            label = if (deletable.size > 1) "Delete ${deletable.size} packs" else "Delete",
            icon = "trash",
            onTrigger = { session.askDelete(deletable) },
            shortcut = "Delete",
            destructive = true,
        )
    }
    return menu
}

/** Everything you can do with a whole folder: open it, turn its packs on, remove it. */
private fun folderMenu(folder: PackFolder, view: PackView): List<MenuEntry> {
    val session = view.session
    // Only the folder's packs that can be turned on.
    val enableable = folder.packs.filter(PackItem::canSelect).map(PackItem::id)
    // listOfNotNull drops Show in folder when the folder has no directory; Turn on every pack
    // sends the selectable ids from the Available side and is disabled when there are none.
    return listOfNotNull(
        MenuAction(
            label = "Open", icon = "folder", onTrigger = { session.folder = folder.path },
        ),
        MenuAction(
            label = "Turn on every pack", icon = "plus",
            onTrigger = { session.transfer(PackSide.Available, enableable) },
            enabled = enableable.isNotEmpty(),
        ),
        MenuSeparator,
        MenuAction(
            label = "New folder inside", icon = "plus",
            onTrigger = { session.dialog = PackDialog.NewFolder(folder.path, emptyList()) },
            enabled = PackFolders.canAddFolder(folder.path),
            description = "Folders can only go 6 levels deep.",
        ),
        MenuAction(
            label = "Rename", icon = "text-input",
            onTrigger = { session.dialog = PackDialog.RenameFolder(folder.path) },
        ),
        // Only a folder that has a directory on disk can be revealed.
        session.folders.dir(folder.path)?.let { dir ->
            MenuAction(
                label = "Show in folder", icon = "external-link",
                onTrigger = { PackFiles.reveal(dir) },
            )
        },
        MenuSeparator,
        MenuAction(
            label = "Delete", icon = "trash",
            onTrigger = { session.deleteFolder(folder) },
            destructive = true,
        ),
    )
}

/**
 * One folder row: dragged as a group of its selectable packs, faded while it is being dragged,
 * highlighted while a drag targets it, and with a context menu.
 */
@Composable
private fun PackFolderRow(folder: PackFolder, side: PackSide, view: PackView) {
    val session = view.session
    val drag = view.drag
    val accent = OneConfigTheme.accent
    // What a folder drag carries: only its packs that can be turned on.
    val ids = folder.packs.filter { it.canSelect }.map { it.id }
    // Key for the folder row's drop spot, removed again when the row is disposed.
    val rowKey = "folder:${folder.path}"
    val targeted = drag.folderTargeted(folder.path)
    // Fades the row while the current drag carries this folder.
    val isDragged = drag.payload?.folder?.path == folder.path

    DisposableEffect(rowKey) { folderRowOnDispose(drag, rowKey) }

    val shape = OneConfigTheme.shape(10.dp)
    // Registers the row as a drop target for its path and side on each placement. A folder with
    // nothing to turn on starts no drag, and any click, single or double, opens it.
    Box(
        Modifier
            .fillMaxWidth()
            .onGloballyPositioned { coords -> onPackFolderSpot(drag, rowKey, folder, side, coords) }
            .animatePlacement(false)
            .alpha(if (isDragged) 0.4f else 1f)
            .contextMenu { folderMenu(folder, view) }
            .clip(shape)
            .rowHover(drag.payload == null)
            .then(if (targeted) Modifier.background(accent.copy(alpha = 0.22f)).border(2.dp, accent, shape) else Modifier)
            .packGesture(
                drag = drag,
                key = rowKey,
                payload = { if (ids.isEmpty()) null else PackDragPayload(PackSide.Available, ids, null, folder, setOf(folder.path)) },
                onClick = { click -> onPackFolderClick(session, folder, click) },
                onDrop = { handleDrop(view) },
            ),
        contentAlignment = Alignment.TopStart
    ) {
        FolderCard(folder, view, interactive = true)
    }
}

/** Highlights the row while hovered, as long as [active] is true. */
private fun Modifier.rowHover(active: Boolean): Modifier = composed {
    // Remembered inside composed, so each row gets its own interaction source.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    // While inactive the background stays fully transparent. Hovering stays tracked: a hoverable
    // dropped mid-gesture would cancel the row's drag gesture beneath it.
    val background = if (active && hovered) OneConfigTheme.strongWidget.copy(alpha = 0.08f) else OneConfigTheme.strongWidget.copy(alpha = 0f)
    this
        .background(background)
        .hoverable(interactionSource = interactionSource)
}

/** A folder card: icon, name, summary, actions menu and arrow. */
@Composable
private fun FolderCard(folder: PackFolder, view: PackView, interactive: Boolean) {
    val session = view.session
    val theme = OneConfigTheme.current
    val menuOpen = remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = PackRowHeight)
            .padding(horizontal = 6.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        FolderIcon(folder, session)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(folder.name, color = theme.textColor, style = theme.typography.body, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // E.g. 3 packs with 2 on gives packCount(3) followed by ", 2 on"; with none on the
            // suffix is dropped, and a folder without packs says Empty.
            val count = when {
                folder.packs.isEmpty() -> "Empty"
                else -> "${packCount(folder.packs.size)}" + when (val on = folder.enabled) {
                    0 -> ""
                    else -> ", $on on"
                }
            }
            // A non-blank description goes before the count, joined by " - ".
            Text(
                text = if (folder.description.isBlank()) count else "${folder.description} - $count",
                color = theme.textColorSecondary,
                style = theme.typography.small,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
        Box(contentAlignment = Alignment.TopStart) {
            // The tooltip overlay is hidden while the menu is open and on the ghost's copy.
            val overlay = if (interactive && !menuOpen.value) "More actions" else null
            // Remembered per interactive value so the button keeps one click lambda; it toggles
            // the menu only when interactive.
            val openMenu = remember(interactive) {
                { if (interactive) menuOpen.value = !menuOpen.value }
            }
            IconButton("dots-vertical", "More actions", onClick = openMenu, overlay = overlay, selected = menuOpen.value)
            if (interactive) {
                // Dismissing the dropdown only closes it.
                val close = remember { { menuOpen.value = false } }
                DropdownMenu(
                    expanded = menuOpen.value,
                    onDismissRequest = close,
                    items = if (menuOpen.value) folderMenu(folder, view) else emptyList(),
                    placement = Placement.BelowEnd
                )
            }
        }
        // Trailing arrow in a box 8dp smaller than the icon frame.
        Box(modifier = Modifier.size(PackIconSize - 8.dp), contentAlignment = Alignment.Center) {
            ThemedIcon("right-arrow", theme.mutedText, size = 14.dp)
        }
    }
}

/**
 * Shows a pack's icon, falling back to a package image while no bitmap is loaded.
 */
@Composable
private fun PackIcon(item: PackItem, session: PackSession) {
    // Starts from the session's cached bitmap, then loads on the IO dispatcher and swaps it in;
    // reloads when the pack id or the session revision changes.
    val icon by produceState(session.cachedIcon(item), item.id, session.revision) {
        value = withContext(Dispatchers.IO) { loadPackIcon(session, item) }
    }
    // The fallback is a themed image path, so kitIcon is false.
    IconFrame(icon, "assets/polyplus/mainmenu/package-01.svg", false)
}

@Composable
private fun FolderIcon(folder: PackFolder, session: PackSession) {
    // Same pattern as pack icons, keyed by folder path and session revision.
    val icon by produceState(session.cachedFolderIcon(folder.path), folder.path, session.revision) {
        value = withContext(Dispatchers.IO) { folderIconLoader(session, folder) }
    }
    // The fallback is the kit's folder icon.
    IconFrame(icon, "folder", true)
}

/** Shows the bitmap if present, otherwise the fallback as a kit icon or a themed icon path. */
@Composable
private fun IconFrame(bitmap: ImageBitmap?, fallback: String, kitIcon: Boolean) {
    val theme = OneConfigTheme.current
    Box(
        Modifier.size(PackIconSize).clip(OneConfigTheme.shape(8.dp)).background(theme.componentBackground),
        contentAlignment = Alignment.Center,
    ) {
        when {
            // Cropped to fill the square and drawn with no filtering, so small images keep hard
            // pixel edges.
            bitmap != null -> Image(
                bitmap, null, Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop, filterQuality = FilterQuality.None,
            )
            // kitIcon picks the kit's Icon; otherwise the fallback goes to ThemedIcon as an image
            // path.
            kitIcon -> Icon(fallback, null, Modifier.size(18.dp), theme.mutedText)
            else -> ThemedIcon(fallback, theme.mutedText, 18.dp)
        }
    }
}

/**
 * The floating card under the cursor while a pack is dragged, and the card that glides into its
 * landed place.
 */
@Composable
private fun PackGhost(view: PackView, origin: Offset) {
    val drag = view.drag
    val payload = drag.payload
    val landing = drag.landing
    // Nothing to draw when neither a drag nor a landing is in progress.
    if (payload == null && landing == null) return
    // A live drag wins over a landing; the ghost shows either a pack card or a folder card.
    val item = payload?.item ?: landing?.item
    val folder = payload?.folder ?: landing?.folder
    // Falls back to one card.
    val count = payload?.count ?: landing?.count ?: 1
    val theme = OneConfigTheme.current
    val density = LocalDensity.current

    // Position of the card while it flies to its landing spot.
    val x = remember { Animatable(drag.cardTopLeft, Offset.VectorConverter) }
    // Lift amount, 0 flat to 1 fully lifted; reduced motion starts lifted.
    val swell = remember { Animatable(if (Motion.reduced) 1f else 0f) }
    // Only ever set to 1 here; it multiplies the whole ghost's scale.
    val shrink = remember { Animatable(1f) }

    // Set once the landing animation owns the card's position; reset for each new landing.
    var settled by remember(landing) { mutableStateOf(false) }

    // Lift the card when a drag starts.
    LaunchedEffect(payload) {
        // Each new payload restarts this; a null payload has nothing to lift.
        if (payload == null) return@LaunchedEffect
        // A new drag always starts at full size.
        shrink.snapTo(1f)
        if (!Motion.reduced) {
            // Lifts over 120 ms, or snaps to lifted under reduced motion.
            swell.animateTo(1f, tween(120))
        } else {
            swell.snapTo(1f)
        }
    }

    // Drop: start from where the card was released, measure the destination over a few frames,
    // then fly the card there before the landing is reported.
    LaunchedEffect(landing) {
        val l = landing ?: return@LaunchedEffect
        // The flight starts where the card was released.
        x.snapTo(l.from)
        // settled is reset to false by each new landing's remember key; setting it now makes the
        // ghost read its position from x.
        settled = true

        if (Motion.reduced) {
            // Reduced motion lands it in place without animating.
            drag.landed(l)
            return@LaunchedEffect
        }

        // Re-measure the destination once per frame, keeping the last rect that was on screen.
        var to: Rect? = null
        // Waits three frames, measuring each time: the target folder's rect for a folder drop,
        // else the first landed id's row rect.
        repeat(3) {
            withFrameNanos { }
            // A missing or off-screen rect keeps the previous result, so if frame 2 is on screen
            // and frame 3 isn't, frame 2's rect is used.
            to = (l.into?.let { drag.folderRect(it) } ?: drag.rowRect(l.ids.first(), null))
                ?.takeIf { drag.onScreen(it) } ?: to
        }

        // With no on-screen rect the card stays at the release point and only settles its lift.
        val target = to
        coroutineScope {
            if (target != null) launch { x.animateTo(target.topLeft) }
            launch { swell.animateTo(0f) }
        }
        drag.landed(l)
    }

    // During a drag the ghost follows the drag state's card position; once settled it follows x;
    // before the landing effect runs it sits at the release point.
    val origin2 = when {
        payload != null -> drag.cardTopLeft
        settled -> x.value
        landing != null -> landing.from
        else -> x.value
    }

    val width = with(density) { drag.cardSize.width.toDp() }
    val shape = OneConfigTheme.shape(10.dp)

    // Offsets are root coordinates minus the body's root origin, truncated by toInt, e.g. 120.7 -
    // 20 gives 100; the z-index lifts the ghost above its sibling columns.
    Box(
        modifier = Modifier
            .offset { IntOffset((origin2.x - origin.x).toInt(), (origin2.y - origin.y).toInt()) }
            .zIndex(10f)
            .width(width)
            .graphicsLayer {
                // E.g. swell 1 and shrink 1 give 1.03; swell 0 after landing gives 1.0.
                val s = (1f + 0.03f * swell.value) * shrink.value
                scaleX = s
                scaleY = s
            }
    ) {
        // Cards stacked behind the ghost when more than one pack is dragged.
        if (count > 2) StackedCard(Modifier.matchParentSize().offset(8.dp, 8.dp), shape)
        // Three or more packs get two backing cards, two packs get one; they are drawn first, so
        // they sit behind the main card.
        if (count > 1) StackedCard(Modifier.matchParentSize().offset(4.dp, 4.dp), shape)

        Box(
            Modifier
                .then(
                    if (theme.shadowEnabled) {
                        // Shadow depth follows the lift, 14dp fully lifted down to none once
                        // settled.
                        Modifier.shadow(
                            (14f * swell.value).dp,
                            shape,
                            ambientColor = theme.shadowColor,
                            spotColor = theme.shadowColor
                        )
                    } else {
                        Modifier
                    }
                )
                .card(10.dp, true)
        ) {
            // Drawn with interactive false and the pack's own side, so its buttons show but do
            // nothing.
            item?.let { PackCard(it, it.side, emptyList(), view, interactive = false) }
                ?: folder?.let { FolderCard(it, view, interactive = false) }
        }

        if (count > 1) {
            // Count badge pinned past the top-right corner on multi-pack drags.
            Box(Modifier.align(Alignment.TopEnd).offset(6.dp, (-6).dp)) {
                Badge("$count", tone = BadgeTone.Accent)
            }
        }
    }
}

/** A secondary card in the stack behind a multi-drag. */
@Composable
private fun StackedCard(modifier: Modifier, shape: Shape) {
    Box(modifier.clip(shape).card(10.dp))
}

/**
 * Shows the confirm or prompt dialog for the session's current dialog.
 */
@Composable
private fun PackDialogs(session: PackSession) {
    // Name of a profile that already exists and waits for the replace confirmation.
    val pendingReplace = remember { mutableStateOf<String?>(null) }
    // Cleared once the save prompt is gone, so an old name never brings the replace question back.
    if (session.dialog !is PackDialog.SaveProfile && pendingReplace.value != null) pendingReplace.value = null

    // While a name waits, the replace question stands in for the save prompt and the method
    // returns before any other dialog.
    pendingReplace.value?.let { name ->
        if (session.dialog is PackDialog.SaveProfile) {
            val spec = DialogSpec(
                "Replace profile?",
                "A profile named $name already exists. Replace it?",
                "Replace",
                "Cancel",
                danger = true,
                onResult = {},
            )
            // Yes saves under that name; No clears the name, which brings back the save prompt
            // because the dialog is still SaveProfile.
            ConfirmDialog(spec) { yes ->
                if (yes) session.saveProfile(name) else pendingReplace.value = null
            }
            return
        }
    }

    // Each branch shows one dialog; its callbacks answer through the session or set dialog to null
    // to close.
    when (val dialog = session.dialog) {
        null -> Unit
        is PackDialog.Drop -> {
            val spec = DialogSpec(
                "Add these packs?",
                PackSession.names(dialog.files),
                "Add",
                "Cancel",
                danger = false,
                onResult = {},
            )
            // Cancel only closes; only Add answers the drop.
            ConfirmDialog(spec) { yes ->
                if (yes) session.answerDrop(dialog.files, true) else session.dialog = null
            }
        }
        is PackDialog.Overwrite -> {
            // A root target reads as the main pack folder; any other target reads by its folder
            // name.
            val where = if (dialog.target.isEmpty()) "the main pack folder" else PackFolders.nameOf(dialog.target)
            val named = dialog.names.joinToString(", ")
            // Names that clash with another pack in the same move are listed as staying put.
            val skipped = if (dialog.skipped.isEmpty()) ""
            else " ${dialog.skipped.joinToString(", ")} won't move, because another pack you're moving has the same name."
            // Wording follows the number of names: one gives "exists" and "copy", more give
            // "exist" and "copies".
            val spec = DialogSpec(
                "Replace existing files?",
                "$named already ${if (dialog.names.size == 1) "exists" else "exist"} in $where. " +
                    "Replacing deletes the old ${if (dialog.names.size == 1) "copy" else "copies"} for good.$skipped",
                "Replace",
                "Cancel",
                danger = true,
                onResult = {},
            )
            // Yes repeats the move with overwrite on; Cancel closes.
            ConfirmDialog(spec) { yes ->
                if (yes) session.movePacks(dialog.ids, dialog.target, overwrite = true) else session.dialog = null
            }
        }
        is PackDialog.HardDelete -> {
            val spec = DialogSpec(
                "Couldn't use the ${PackFiles.trashLabel}",
                "Delete ${PackSession.names(dialog.paths)} for good instead? This can't be undone.",
                "Delete",
                "Cancel",
                danger = true,
                onResult = {},
            )
            ConfirmDialog(spec) { yes ->
                if (yes) session.deleteHard(dialog.paths, true) else session.dialog = null
            }
        }
        is PackDialog.Incompatible -> {
            // A single pack uses its own confirm text; several get a message with their count.
            val message = if (dialog.items.size == 1) {
                dialog.items.first().confirm
            } else {
                "${dialog.items.size} of these packs were made for a different version of Minecraft. " +
                    "Turn them on anyway?"
            }
            val spec = DialogSpec(
                PackSession.INCOMPATIBLE_TITLE,
                message,
                "Turn on anyway",
                "Cancel",
                danger = false,
                onResult = {},
            )
            ConfirmDialog(spec) { yes ->
                if (yes) session.answerIncompatible(dialog, true) else session.dialog = null
            }
        }
        is PackDialog.DeleteFolder -> {
            val bodyParts = mutableListOf<String>()
            // Packs minus linked ones, e.g. 5 packs with 2 linked gives 3; zero gives the line
            // about other files.
            val contents = dialog.folder.packs.size - dialog.folder.linked
            bodyParts += if (contents == 0) "This folder has other files in it." else "This folder has ${packCount(contents)} in it."
            // The second sentence follows whether a trash is available.
            bodyParts += if (PackFiles.trashSupported) "Everything inside goes to the ${PackFiles.trashLabel}." else "Everything inside is deleted for good."
            val spec = DialogSpec(
                "Delete ${dialog.folder.name}?",
                bodyParts.joinToString(" "),
                "Delete",
                "Cancel",
                danger = true,
                onResult = {},
            )
            ConfirmDialog(spec) { yes ->
                if (yes) session.answerDeleteFolder(dialog.folder, true) else session.dialog = null
            }
        }
        is PackDialog.DeletePacks -> {
            val titleText = if (dialog.items.size == 1) {
                "Delete ${dialog.items.first().title}?"
            } else {
                "Delete ${dialog.items.size} packs?"
            }
            val body = buildString {
                // The first sentence depends on trash support and the count; the in-use warning is
                // added only if any pack being deleted is on.
                append(if (PackFiles.trashSupported) "The ${if (dialog.items.size == 1) "pack goes" else "packs go"} to the ${PackFiles.trashLabel}." else "This can't be undone.")
                if (dialog.items.any { it.selected }) {
                    append(" Packs that are on may be in use. If deleting fails, turn them off, leave this page, then try again.")
                }
            }
            val spec = DialogSpec(
                titleText,
                body,
                "Delete",
                "Cancel",
                danger = true,
                onResult = {},
            )
            ConfirmDialog(spec) { yes ->
                if (yes) session.deletePacks(dialog.items, true) else session.dialog = null
            }
        }
        is PackDialog.NewFolder -> {
            // Caption priority: packs being moved in, then a root parent, then the parent's name.
            val caption = when {
                dialog.moving.isNotEmpty() -> "The ${if (dialog.moving.size == 1) "pack moves" else "packs move"} into the new folder."
                dialog.parent.isEmpty() -> "Creates a folder in your pack folder."
                else -> "Creates a folder inside ${PackFolders.nameOf(dialog.parent)}."
            }
            // A name counts as valid only while the session reports no error for it under this
            // parent; at most 64 characters.
            TextPromptDialog(
                title = "New folder",
                initialValue = "",
                onConfirm = { session.createFolder(dialog.parent, it, dialog.moving) },
                onCancel = { session.dialog = null },
                confirmText = "Create",
                validate = { session.folderNameError(dialog.parent, it) == null },
                caption = caption,
                hint = "Folder name",
                charLimit = 64,
            )
        }
        is PackDialog.RenameFolder -> {
            // Starts from the folder's current name and is checked against its parent, with its
            // own path passed as well.
            TextPromptDialog(
                title = "Rename folder",
                initialValue = PackFolders.nameOf(dialog.path),
                onConfirm = { session.renameFolder(dialog.path, it) },
                onCancel = { session.dialog = null },
                confirmText = "Rename",
                validate = { session.folderNameError(PackFolders.parentOf(dialog.path), it, dialog.path) == null },
                hint = "Folder name",
                charLimit = 64,
            )
        }
        is PackDialog.DeleteProfile -> {
            val spec = DialogSpec(
                "Delete ${dialog.profile.name}?",
                "Your packs stay installed. Only the profile is removed.",
                "Delete",
                "Cancel",
                danger = true,
                onResult = {},
            )
            ConfirmDialog(spec) { yes ->
                if (yes) session.deleteProfile(dialog.profile, true) else session.dialog = null
            }
        }
        is PackDialog.SaveProfile -> {
            // Any non-blank name up to 32 characters passes validation.
            TextPromptDialog(
                title = "Save profile",
                initialValue = "",
                onConfirm = { name ->
                    if (session.profiles().any { it.name == name }) {
                        pendingReplace.value = name
                    } else {
                        session.saveProfile(name)
                    }
                },
                onCancel = { session.dialog = null },
                confirmText = "Save",
                validate = { it.isNotBlank() },
                caption = "Saves the packs you have turned on and their order.",
                hint = "Profile name",
                charLimit = 32,
            )
        }
        is PackDialog.Notice -> {
            val spec = DialogSpec(
                dialog.title,
                dialog.message,
                "OK",
                null,
                danger = false,
                onResult = {},
            )
            // The OK button, or any answer, closes the notice.
            ConfirmDialog(spec) { session.dialog = null }
        }
    }
}

/**
 * Plain getters and setters over Compose state holders; a read through them during composition is
 * still observed like a direct read.
 */
private fun packQuery(query: State<String>): String = query.value

private fun setPackQuery(query: MutableState<String>, value: String) {
    query.value = value
}

private fun packOrigin(origin: State<Offset>): Offset = origin.value

private fun setPackOrigin(origin: MutableState<Offset>, value: Offset) {
    origin.value = value
}

private fun packActionsOpen(open: State<Boolean>): Boolean = open.value

private fun setPackActionsOpen(open: MutableState<Boolean>, value: Boolean) {
    open.value = value
}

private fun rowHoverHovered(hovered: State<Boolean>): Boolean = hovered.value

private fun rowHoverFill(fill: State<Color>): Color = fill.value

private fun rowHoverEdge(edge: State<Color>): Color = edge.value

private fun folderCardOpen(open: State<Boolean>): Boolean = open.value

private fun setFolderCardOpen(open: MutableState<Boolean>, value: Boolean) {
    open.value = value
}

private fun packIconBitmap(icon: State<ImageBitmap?>): ImageBitmap? = icon.value

private fun folderIconBitmap(icon: State<ImageBitmap?>): ImageBitmap? = icon.value

private fun packGhostSynced(synced: State<Boolean>): Boolean = synced.value

private fun setPackGhostSynced(synced: MutableState<Boolean>, value: Boolean) {
    synced.value = value
}

private fun packDialogsReplacing(replacing: State<String?>): String? = replacing.value

private fun setPackDialogsReplacing(replacing: MutableState<String?>, value: String?) {
    replacing.value = value
}

/** Resumes the session when the body enters composition; nothing is undone on dispose. */
private fun DisposableEffectScope.packBodyDispose(session: PackSession): DisposableEffectResult {
    // Resumes the session each time the effect enters; disposing does nothing.
    session.resume()
    return onDispose {}
}

private fun packBodyOriginPlaced(origin: MutableState<Offset>, coords: LayoutCoordinates) {
    // localToRoot of Offset.Zero is the layout's top-left corner in root coordinates.
    origin.value = coords.localToRoot(Offset.Zero)
}

private fun packBodyQueryChanged(query: MutableState<String>, text: String) {
    query.value = text
}

private fun packColumnPlaced(
    drag: PackDragState,
    side: PackSide,
    scroll: ScrollState,
    coords: LayoutCoordinates,
) {
    drag.column(side, coords, scroll)
}

/** The rows of one pack column, with a drop gap before the hovered item and optionally at the end. */
@Composable
private fun PackColumnLines(
    lines: List<PackLine>,
    showGapAtEnd: Boolean,
    drag: PackDragState,
    side: PackSide,
    view: PackView,
    visible: List<String>,
    movableIds: Set<String>,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(RowSpacing),
    ) {
        // A drop gap only goes above pack lines, never above folder rows.
        lines.forEach { line ->
            if (line is PackLine.Item && drag.gapBefore(side, line.item.id)) key("gap") { DropGap(drag) }
            // Keyed by the line so each row keeps its state when the list reorders.
            key(line.key) {
                when (line) {
                    is PackLine.Folder -> PackFolderRow(line.folder, side, view)
                    is PackLine.Item -> {
                        // Remembered per movableIds, so each row keeps the same check function
                        // until the column's takeable set changes.
                        val movable =
                            remember(movableIds) { { id: String -> id in movableIds } }
                        PackRow(line.item, side, visible, movable, view)
                    }
                }
            }
        }
        // The end gap comes after the last line when the drag state asks for it.
        if (showGapAtEnd) key("gap") { DropGap(drag) }
    }
}

private fun DisposableEffectScope.breadcrumbDispose(view: PackView, key: String): DisposableEffectResult =
    onDispose { view.drag.forgetFolder(key) }

/** Every crumb but the last is a folder drop target; the last one is unregistered. */
private fun breadcrumbPlaced(
    last: Boolean,
    view: PackView,
    key: String,
    crumb: String,
    coords: LayoutCoordinates,
) {
    if (!last) view.drag.folderSpot(key, crumb, coords)
    else view.drag.forgetFolder(key)
}

private fun GraphicsLayerScope.dropGapAlpha(shown: Animatable<Float, *>) {
    alpha = shown.value
}

private fun DisposableEffectScope.packRowDispose(
    drag: PackDragState,
    side: PackSide,
    item: PackItem,
): DisposableEffectResult =
    onDispose { drag.forget(side, item.id) }

/** Registers the row's bounds; it counts as fixed only when it is both selected and fixed. */
private fun packRowPlaced(
    drag: PackDragState,
    side: PackSide,
    item: PackItem,
    coords: LayoutCoordinates,
) {
    // fixed is true only for a selected, fixed pack; a fixed pack on the Available side reports
    // false.
    drag.row(side, item.id, item.selected && item.fixed, coords)
}

/** Focuses the view, then moves the row's drag set on a double click or updates the selection otherwise. */
private fun onPackRowClick(
    session: PackSession,
    side: PackSide,
    item: PackItem,
    visible: List<String>,
    view: PackView,
    click: PackClick,
) {
    // requestFocus can throw when the requester isn't attached; runCatching drops that so the
    // click still counts.
    runCatching { view.focus.requestFocus() }
    // A double click sends the row's whole drag set to the other side.
    if (click.double) {
        session.transfer(side, session.dragIds(side, item.id, visible))
    } else {
        // A single click passes the toggle and range flags on, so the session decides how the pick
        // changes.
        session.click(side, item.id, visible, click.toggle, click.range)
    }
}

@Composable
private fun packLockIcon(theme: OneConfigUITheme) {
    // A 12dp lock icon in the muted text color.
    ThemedIcon(path = "lock", color = theme.mutedText, size = 12.dp)
}

/** Runs when the folder row leaves composition. */
private fun DisposableEffectScope.folderRowOnDispose(drag: PackDragState, key: String): DisposableEffectResult =
    onDispose { drag.forgetFolder(key) }

/** Hover look for a row: a tinted fill and a border that fade in while hovered and [active]. */
@Composable
private fun Modifier.rowHoverStyle(active: Boolean): Modifier {
    val theme = OneConfigTheme.current
    // Each call site gets its own interaction source.
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    val on = hovered && active
    // The fill fades between the theme's hover overlay and transparent.
    val fill by Motion.animateColorAsState(
        if (on) theme.textColor.copy(alpha = theme.hoverOverlayAlpha) else Color.Transparent
    )
    // The border fades the same way, between the border color and transparent.
    val edge by Motion.animateColorAsState(if (on) theme.borderColor else Color.Transparent)
    val shape = OneConfigTheme.shape(10.dp)
    // Also shows a hand pointer over the row, hovered or not.
    return this
        .hoverable(source)
        .pointerHoverIcon(PointerIcon.Hand)
        .background(fill)
        .border(1.dp, edge, shape)
}

/**
 * E.g. at (120.6, 40.2) with origin (20, 10) gives (101, 30), rounding to nearest.
 */
private fun Density.ghostOffset(at: Offset, origin: Offset): IntOffset = (at - origin).round()

/** Scales the drag ghost with [lift] and [shrink] and fades it with [shrink]. */
private fun GraphicsLayerScope.ghostLayer(lift: Animatable<Float, *>, shrink: Animatable<Float, *>) {
    // E.g. lift 1 and shrink 1 give 1.03; shrink 0 gives 0.6 and, below, alpha 0.
    val scale = (1f + 0.03f * lift.value) * (0.6f + 0.4f * shrink.value)
    scaleX = scale
    scaleY = scale
    alpha = shrink.value
}

/**
 * Unlike a breadcrumb, a folder row's spot also records its side.
 */
private fun onPackFolderSpot(
    drag: PackDragState,
    key: String,
    folder: PackFolder,
    side: PackSide,
    it: LayoutCoordinates,
) = drag.folderSpot(key, folder.path, it, side)

private fun onPackFolderClick(session: PackSession, folder: PackFolder, it: PackClick) {
    // The kind of click is ignored; any click opens the folder.
    session.folder = folder.path
}

// --- Dialogs -----------------------------------------------------------

private fun ignoreDialogAnswer(it: Boolean) = Unit

/**
 * Clears the pending name first; here No closes the whole dialog rather than returning to the
 * prompt.
 */
private fun onReplaceAnswer(
    session: PackSession,
    pendingReplace: String,
    replacing: MutableState<String?>,
    accepted: Boolean,
) {
    replacing.value = null
    if (accepted) session.saveProfile(pendingReplace) else session.dialog = null
}

/**
 * Each of these casts the dialog to the kind it handles, and throws ClassCastException for any
 * other.
 */
private fun onIncompatibleAnswer(session: PackSession, dialog: PackDialog, it: Boolean) =
    session.answerIncompatible(dialog as PackDialog.Incompatible, it)

private fun onDropAnswer(session: PackSession, dialog: PackDialog, it: Boolean) =
    session.answerDrop((dialog as PackDialog.Drop).files, it)

/**
 * Closes the dialog whatever the answer.
 */
private fun closeDialog(session: PackSession, it: Boolean) { session.dialog = null }

private fun onSaveProfileName(session: PackSession, replacing: MutableState<String?>, name: String) {
    // Keeps the trimmed name when the profile exists; otherwise saves the name as typed.
    if (PackProfiles.exists(name)) {
        replacing.value = name.trim()
    } else {
        session.saveProfile(name)
    }
}

/**
 * Error text for a blank name, null for anything else.
 */
private fun profileNameError(it: String): String? = if (it.isBlank()) "Give the profile a name." else null

private fun onDeleteProfileAnswer(session: PackSession, dialog: PackDialog, it: Boolean) =
    session.deleteProfile((dialog as PackDialog.DeleteProfile).profile, it)

private fun onNewFolderName(session: PackSession, dialog: PackDialog, it: String) =
    session.createFolder((dialog as PackDialog.NewFolder).parent, it, dialog.moving)

private fun newFolderNameError(session: PackSession, dialog: PackDialog, it: String): String? =
    session.folderNameError((dialog as PackDialog.NewFolder).parent, it)

private fun onRenameFolderName(session: PackSession, dialog: PackDialog, it: String) =
    session.renameFolder((dialog as PackDialog.RenameFolder).path, it)

private fun renameFolderNameError(session: PackSession, dialog: PackDialog, it: String): String? =
    session.folderNameError(PackFolders.parentOf((dialog as PackDialog.RenameFolder).path), it, dialog.path)

private fun onDeleteFolderAnswer(session: PackSession, dialog: PackDialog, it: Boolean) =
    session.answerDeleteFolder((dialog as PackDialog.DeleteFolder).folder, it)

private fun onDeletePacksAnswer(session: PackSession, dialog: PackDialog, it: Boolean) =
    session.deletePacks((dialog as PackDialog.DeletePacks).items, it)

private fun onOverwriteAnswer(session: PackSession, dialog: PackDialog, accepted: Boolean) {
    if (accepted) {
        // The cast only happens on Yes; No just closes.
        val o = dialog as PackDialog.Overwrite
        session.movePacks(o.ids, o.target, overwrite = true)
    } else {
        session.dialog = null
    }
}

private fun onHardDeleteAnswer(session: PackSession, dialog: PackDialog, it: Boolean) =
    session.deleteHard((dialog as PackDialog.HardDelete).paths, it)

/**
 * Holds either a linked value or the LinkageError that linking raised, so a failed link is
 * replayed on every later call instead of retried.
 */
private class Linkage private constructor(
    private val value: Any?,
    private val error: LinkageError?,
) {
    fun get(): Any? {
        // get rethrows the stored error, if any, before returning the value.
        error?.let { throw it }
        return value
    }

    companion object {
        /**
         * Four shared slots, each filled at most once.
         */
        val cells = java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(4)

        fun keep(cell: Int, value: Any?, error: LinkageError?): Linkage {
            // Only the first stored result wins; a caller that loses the race gets the winner's
            // result from the read that follows.
            cells.compareAndSet(cell, null, Linkage(value, error))
            return cells[cell]
        }

        /**
         * Runs a bootstrap method with the given arguments and checks the call site it returns.
         */
        fun site(bootstrap: java.lang.invoke.MethodHandle, vararg args: Any): Any {
            try {
                val created = bootstrap.invokeWithArguments(*args)
                if (created !is java.lang.invoke.CallSite) {
                    throw ClassCastException()
                }
                // args[2] is the expected call site type; a target of any other type is rejected.
                if (created.target.type() != args[2]) {
                    throw java.lang.invoke.WrongMethodTypeException()
                }
                return created
            } catch (error: Error) {
                throw error
            } catch (thrown: Throwable) {
                throw BootstrapMethodError(thrown)
            }
        }

        fun constant(bootstrap: java.lang.invoke.MethodHandle, vararg args: Any): Any? {
            try {
                // A constant bootstrap must take a Lookup first and have at least two parameters.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup::class.java) {
                    throw BootstrapMethodError()
                }
                // Passing the result through an identity handle for the class in args[2] checks it
                // against that type.
                val wrapper = java.lang.invoke.MethodHandles.identity(args[2] as Class<*>)
                return wrapper.invoke(bootstrap.invokeWithArguments(*args))
            } catch (error: Error) {
                throw error
            } catch (thrown: Throwable) {
                throw BootstrapMethodError(thrown)
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError, e.g. NoSuchMethodException to
         * NoSuchMethodError; anything unlisted becomes IncompatibleClassChangeError.
         */
        fun failure(thrown: ReflectiveOperationException): LinkageError {
            // A cause that is already a LinkageError is returned as is.
            if (thrown.cause is LinkageError) {
                return thrown.cause as LinkageError
            }
            val replacement: LinkageError = when (thrown) {
                is IllegalAccessException -> IllegalAccessError(thrown.message)
                is NoSuchMethodException -> NoSuchMethodError(thrown.message)
                is NoSuchFieldException -> NoSuchFieldError(thrown.message)
                else -> IncompatibleClassChangeError(thrown.message)
            }
            // The new error keeps the original cause, or the exception itself when it has none.
            replacement.initCause(thrown.cause ?: thrown)
            return replacement
        }

        /**
         * Throws any Throwable with no checked type; the cast to T is erased, so it never fails.
         */
        @Suppress("UNCHECKED_CAST")
        fun <T : Throwable> pass(thrown: Throwable): Nothing = throw (thrown as T)
    }
}

// Lazily links the typeSwitch call site for PackLine.Folder / PackLine.Item and invokes it.
private fun siteSwitch(arg0: Any?, arg1: Int): Int {
    // Links slot 3 on first use; a link failure is stored too, so every later call rethrows it.
    val linked = Linkage.cells[3] ?: try {
        Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "typeSwitch", bootstrapMethodType(), PackLine.Folder::class.java, PackLine.Item::class.java), null)
    } catch (error: LinkageError) {
        Linkage.keep(3, null, error)
    }
    // typeSwitch gives the index of the first case, from arg1 on, that arg0 is an instance of: a
    // folder with arg1 0 gives 0, an item gives 1, a value matching neither gives 2 and null gives
    // -1.
    return try {
        (linked.get() as java.lang.invoke.CallSite).target.invokeExact(arg0, arg1) as Int
    } catch (thrown: Throwable) {
        throw Linkage.pass<Throwable>(thrown)
    }
}

/** The typeSwitch bootstrap of java.lang.runtime.SwitchBootstraps, which links siteSwitch's call site. */
private fun bootstrapHandle(): java.lang.invoke.MethodHandle = MethodHandles.lookup().findStatic(
    Class.forName("java.lang.runtime.SwitchBootstraps"),
    "typeSwitch",
    java.lang.invoke.MethodType.methodType(
        java.lang.invoke.CallSite::class.java,
        MethodHandles.Lookup::class.java,
        String::class.java,
        java.lang.invoke.MethodType::class.java,
        Array<Any>::class.java,
    ),
)

/** The type of siteSwitch's call site: (Any?, Int) returning the index of the case that matched. */
private fun bootstrapMethodType(): java.lang.invoke.MethodType =
    java.lang.invoke.MethodType.methodType(Int::class.javaPrimitiveType, Any::class.java, Int::class.javaPrimitiveType)
