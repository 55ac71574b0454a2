/*
 * Builds a bar-height tile for the pause screen's bar. It sizes a Box to the lobby bar height,
 * optionally applies glass styling, and wires hover and click through one interaction source. It
 * then layers a hover frame, the caller's content and a tooltip on top.
 */
package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPlacement
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPopup
import org.melmevik.polyplus.client.gui.ppShape
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyLayout
import org.melmevik.polyplus.client.gui.lobbyshell.rowFrame
import org.melmevik.polyplus.client.gui.rememberSocialHover

/**
 * Half the gap between bar and pill heights, so padding by it leaves pill-height room inside; e.g.
 * a 40dp bar and 32dp pill give 4dp per side.
 */
private val BAR_INSET: Dp = (LobbyLayout.barHeight - LobbyLayout.pillHeight) / 2
private val BAR_INNER_RADIUS: Dp = LobbyLayout.innerRadius

/**
 * A bar tile: a cell of bar height, optionally glass-backed, with a hover frame when it is
 * clickable. Optional [tooltip] shows on hover.
 */
@Composable
public fun BarTile(
    modifier: Modifier = Modifier,
    tooltip: String? = null,
    active: Boolean = false,
    onClick: (() -> Unit)? = null,
    glass: Boolean = true,
    content: @Composable BoxScope.(hovered: Boolean) -> Unit,
) {
    // The same interaction feeds both hoverable and quietClick below, so hover and click state
    // come from one source.
    val (interaction, hovered) = rememberSocialHover()
    // Padding comes last, so glass, hover and click cover the whole tile while children sit inside
    // the inset.
    Box(
        modifier = modifier
            .height(LobbyLayout.barHeight)
            .widthIn(min = LobbyLayout.barHeight)
            .then(if (glass) Modifier.pauseGlass() else Modifier)
            .hoverable(interaction)
            .then(if (onClick != null) Modifier.quietClick(interaction, onClick) else Modifier)
            .padding(BAR_INSET),
        contentAlignment = Alignment.Center,
    ) {
        if (onClick != null) {
            // Hover frame filling the tile, highlighted while hovered or active.
            Box(
                Modifier
                    .matchParentSize()
                    .rowFrame(
                        false,
                        hovered || active,
                        ppShape(BAR_INNER_RADIUS),
                    ),
            )
        }

        // Drawn after the frame so it sits on top; hovered lets content restyle itself.
        content(hovered)

        // Tooltip shows only while hovered, whether or not the tile is clickable.
        if (tooltip != null && hovered) {
            TooltipPopup(tooltip, TooltipPlacement.AboveCenter)
        }
    }
}
