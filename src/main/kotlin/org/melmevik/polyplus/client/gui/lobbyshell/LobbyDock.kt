package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.foundation.Image
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.melmevik.design.ui.components.TooltipBox
import org.melmevik.design.ui.components.TooltipPlacement
import org.melmevik.design.ui.components.control
import org.melmevik.design.ui.components.rememberHoverState
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.polyplus.client.events.EventsRepository
import org.melmevik.polyplus.client.gui.events.EventDockTile

/*
 * Draws a dock tile's icon in a box using one fixed lobby icon.
 */

@Composable
private fun BoxScope.DockTileIcon() = LobbyIcon("image-01")

/*
 * Draws the Home page's floating dock as one row of tiles and reports the row's measured pixel
 * width to the caller. Each tile is a DockTile, which handles the hover state, tooltip, click and
 * padding. Tiles sit next to each other, so neighbouring padding adds up to the outer inset.
 * LobbyDock reads the lobby's page, its customize state and the running events on every
 * recomposition, so the rows appear and disappear as those change.
 */

// Home landing dock navigation.

/** Corner radius of the floating dock panel itself. */
private val DOCK_RADIUS = 20.dp

/** Blank room around the dock's icons (the row's own background stops short of them). */
private val DOCK_INSET = 6.dp

/** Gap between dock rows. */
private val DOCK_GAP = 3.dp

/** Corner radius of a dock row (the icon's hit area). */
private val TILE_RADIUS = 14.dp

/** Size of a dock row's icon. */
private val iconPx = 15.dp

/** Width of a dock row: `barHeight - 2 * DOCK_INSET`. */
val DockTileWidth = LobbyLayout.barHeight - DOCK_INSET * 2

/**
 * The dock, shown on the Home page only, at the bar's height. Rows of the [DockTile] cell: the
 * events row when any are running, opening [LobbyPage.Events], then the customize row, which toggles
 * the customize panel, then the music button. [onTiles] receives the dock's measured width.
 */
@Composable
internal fun LobbyDock(lobby: LobbyShell, onTiles: (Int) -> Unit = {}) {
    // On any other page nothing is composed, so onTiles is not called and the caller keeps the
    // last width it received.
    if (lobby.page != LobbyPage.Home) return

    // onSizeChanged gives the width in pixels and fires again whenever the row is remeasured, for
    // example when the events row appears.
    Row(
        modifier = Modifier.height(LobbyLayout.barHeight).panel(DOCK_RADIUS)
            .onSizeChanged { onTiles(it.width) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The live-events row, shown only when at least one event is running
        val running = !EventsRepository.running().isEmpty()
        // When an event is running, this row takes the leading slot, so the customize row below is
        // no longer first.
        if (running) EventDockTile(
            rounded = true,
            join = false,
            onClick = remember(lobby) { { lobby.show(LobbyPage.Events) } },
        )
        // last stays false because the music button always follows. The top and bottom insets
        // leave barHeight - 12dp of height, which equals DockTileWidth, so the icon area is
        // square.
        DockTile(
            label = "Customize lobby",
            width = DockTileWidth,
            first = !running,
            last = false,
            active = lobby.customizeOpen,
            onClick = remember(lobby.customize) { lobby.customize::toggle },
        ) {
            Image(
                painter = painterResource("assets/polyplus/images/customize.svg"),
                contentDescription = null,
                modifier = Modifier.size(iconPx).align(Alignment.Center),
            )
        }
        // The music row, on the same cell
        LobbyMusicButton(lobby, first = false, last = true)
    }
}

/**
 * Cell of a [LobbyDock]. Its frame is revealed on hover or while [active]; the [label] tooltip
 * shows when [tooltip] is set and the cell isn't [active].
 */
@Composable
internal fun DockTile(
    label: String,
    width: Dp,
    first: Boolean,
    last: Boolean,
    active: Boolean = false,
    tooltip: Boolean = true,
    onClick: () -> Unit,
    content: @Composable BoxScope.() -> Unit,
) {

    // One hover state feeds both hoverable and the frame reveal, so the pointer and the frame stay
    // in step.
    val hover = rememberHoverState()

    val rowShape = PolyTheme.shape(TILE_RADIUS)

    // A null label hides the tooltip, which happens while active or when tooltip is false.
    TooltipBox(
        label.takeIf { tooltip && !active },
        Modifier.fillMaxHeight(),
        TooltipPlacement.AboveCenter,
    ) {
        Box(
            Modifier
                .fillMaxHeight()
                .hoverable(hover.interactionSource)
                .control(label, onClick, shape = rowShape)
                .padding(
                    start = if (first) DOCK_INSET else DOCK_GAP,
                    top = DOCK_INSET,
                    end = if (last) DOCK_INSET else DOCK_GAP,
                    bottom = DOCK_INSET,
                )
                .width(width),
            contentAlignment = Alignment.Center,
        ) {
            // Declared before content, so the frame draws beneath the icon and covers only the
            // area inside the padding.
            Box(Modifier.matchParentSize().rowFrame(false, hover.hovered || active, rowShape))
            content()
        }
    }
}
