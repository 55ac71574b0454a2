/*
 * Builds the home-page dock, a rounded panel row holding a customize tile and a music button. Each
 * tile goes through DockTile, which wraps its content in a tooltip, a hover-tracked clickable box
 * and a highlight frame. The first and last flags set a tile's padding: end tiles get the full 6
 * dp inset toward the panel edge, and neighbours are spaced by 3 dp on each side. The row reports
 * its pixel width through onTiles after layout.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.TooltipBox
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPlacement
import org.melmevik.oneconfig.api.ui.v1.components.oneConfigClickable
import org.melmevik.oneconfig.api.ui.v1.components.rememberHoverState
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

/**
 * The dock bar, shown only on the home page: a Row of tiles on a panel slab.
 * Its measured width is reported through [onTiles].
 */
@Composable
fun LobbyDock(lobby: LobbyShell, onTiles: (Int) -> Unit = {}) {
    // Returning before the Row emits nothing, so onSizeChanged never runs and onTiles gets no
    // width on other pages.
    if (lobby.page != LobbyPage.Home) return

    // onSizeChanged passes the measured width in pixels, not dp, and fires again whenever that
    // size changes.
    Row(
        modifier = Modifier.height(LobbyLayout.barHeight).panel(dockRadius).onSizeChanged { onTiles(it.width) },
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
    ) {
        // With tooltip false no hover tooltip appears, though the label still goes to the
        // clickable. Active mirrors customizeOpen, so the frame stays highlighted while
        // customizing is open.
        DockTile("Customize lobby", width = DockTileWidth, first = true, last = false, active = lobby.customizeOpen, tooltip = false, onClick = lobby.customize::toggle) {
            val color = OneConfigTheme.colorScheme.onSurfaceVariant
            BasicText(
                "Customize", style = OneConfigTheme.typography.labelLarge.copy(color),
                modifier = Modifier.drawBehind { drawRect(color, Offset(5.dp.toPx(), size.height / 2 - 4.dp.toPx()), Size(3.dp.toPx(), 8.dp.toPx())) },
            )
        }

        // last = true gives this button the outer end inset that closes the row.
        LobbyMusicButton(lobby, first = false, last = true)
    }
}

/** Tile width: the bar height minus the inset on both sides. */
val DockTileWidth: Dp = LobbyLayout.barHeight - 6.dp * 2

private val dockRadius = 20.dp
private val dockInset = 6.dp // vertical padding of every tile, and outer padding of the end tiles
private val dockGap = 3.dp
private val tileRadius = 14.dp

@Composable
fun DockTile(
    label: String, width: Dp,
    first: Boolean, last: Boolean,
    active: Boolean = false, tooltip: Boolean = true, onClick: () -> Unit, content: @Composable BoxScope.() -> Unit,
) {
    val hover = rememberHoverState()
    val shape = OneConfigTheme.shape(tileRadius)
    TooltipBox(
        text = if (tooltip && !active) label else null,
        modifier = Modifier.fillMaxHeight(), placement = TooltipPlacement.AboveCenter,
    ) {
        Box(
            Modifier.fillMaxHeight().hoverable(hover.interactionSource)
                .oneConfigClickable(label, onClick = onClick, shape = shape)
                .padding(start = if (first) dockInset else dockGap, top = dockInset, end = if (last) dockInset else dockGap, bottom = dockInset)
                .width(width),
            contentAlignment = Alignment.Center,
        ) {
            // Drawn before content so the frame lies beneath it; matchParentSize keeps it within
            // the padded area.
            Box(Modifier.matchParentSize().rowFrame(false, hover = hover.hovered || active, shape = shape))
            content()
        }
    }
}
