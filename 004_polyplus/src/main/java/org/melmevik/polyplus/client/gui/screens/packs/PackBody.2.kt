/*
 * Draws one side of the pack screen: a header row above a card that lists the pack lines. The
 * header shows folder crumbs (only on the available side in folder view) or a plain title, then
 * either the picked count with a button that moves those packs across, or the number of packs
 * shown, then bulk actions. Every action writes to the session shared through view. The card
 * reports its layout to view.drag, and drag in turn decides where the drop border and drop gaps
 * are drawn.
 */
package org.melmevik.polyplus.client.gui.screens.packs

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.components.ScrollContainer
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.lobbyshell.card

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
	val scroll = rememberScrollState()
	// Packs in this column, in order; lines that are not packs are skipped.
	val packs = lines.mapNotNull { (it as? PackLine.Item)?.item }
	// Ids in display order; PackCard gets this list together with takeable.
	val shown = packs.map { it.id }
	// What a drag may pick up here.
	val takeable = packs.filter {
		// On the available side a pack can be dragged if it can be selected or has a file; on the
		// selected side, if it is not fixed or can still be unselected.
		if (side == PackSide.Available) it.canSelect || it.file != null
		else !it.fixed || it.canUnselect
	}.map { it.id }.toSet()
	// Keeps column order and ignores picked ids that are not shown in this column.
	val picked = shown.filter { it in session.picked }
	// A null index asks whether the drop gap belongs after the last line.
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
			if (side == PackSide.Available && view.foldered) {
				if (path.isNotEmpty()) {
					// An empty path is the root, so the back button only appears inside a folder.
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

			if (picked.isNotEmpty()) {
				Text("${picked.size} picked", color = theme.mutedText, style = theme.typography.small, maxLines = 1)
				if (side == PackSide.Available) {
					// transfer gets this side and the picked ids; the icon and label give the
					// direction.
					IconButton("right-arrow", "Turn on picked packs", { session.transfer(side, picked) }, size = ControlSize.Compact)
				} else {
					IconButton("left-arrow", "Turn off picked packs", { session.transfer(side, picked) }, size = ControlSize.Compact)
				}
			} else {
				// Otherwise, how many packs are shown.
				Text("${packs.size}", color = theme.mutedText, style = theme.typography.small, maxLines = 1)
			}

			if (side == PackSide.Available) {
				if (view.foldered && PackFolders.canAddFolder(path)) {
					IconButton("plus", "New folder", { session.dialog = PackDialog.NewFolder(path, emptyList()) }, size = ControlSize.Compact)
				}
				// Only packs that can be selected are sent, and the button is disabled when none
				// of them can.
				IconButton("select-all", "Turn on every pack shown", { session.transfer(side, packs.filter { it.canSelect }.map { it.id }) }, size = ControlSize.Compact, enabled = packs.any { it.canSelect })
			} else {
			// Only packs that can be unselected are sent, so fixed packs stay.
			IconButton("x-circle", "Turn off every pack shown", { session.transfer(side, packs.filter { it.canUnselect }.map { it.id }) }, size = ControlSize.Compact, enabled = packs.any { it.canUnselect })
			}
		}

		// The border marks this column as the drop target during a drag.
		val shape = OneConfigTheme.shape(14.dp)
		Box(
			card(Modifier.weight(1f).fillMaxWidth(), cornerRadius = 14.dp)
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
				// Counts pack items only, so loading, error and empty lines do not shift the gap
				// positions.
				var index = 0
				for (line in lines) when (line) {
					is PackLine.Item -> {
						// A gap before the first pack is checked only once, ahead of the first
						// item.
						if (index == 0 && drag.gapBefore(side, 0)) PackGap(view)
						PackCard(line.item, line.indent, side, shown, takeable, view)
						// After the increment, index is the position of the next pack. With three
						// packs and a gap due before index 2, the gap is drawn after the second
						// card.
						index++
						if (drag.gapBefore(side, index)) PackGap(view)
					}
					is PackLine.Loading -> LoadingLine()
					is PackLine.Error -> ErrorLine(line.text, line.sub)
					is PackLine.Empty -> EmptyLine()
				}
				// Drawn inside the scroll area, so an empty column still shows the gap instead of
				// its empty message.
				if (showGapAtEnd) PackGap(view)
			}
		}
	}
}
