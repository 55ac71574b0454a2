package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import org.melmevik.oneconfig.api.ui.v1.components.PlayerHead
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyLayout
import org.melmevik.polyplus.client.gui.lobbyshell.PartyRoster
import org.melmevik.polyplus.client.gui.lobbyshell.centerVerticallyExact
import org.melmevik.polyplus.client.gui.lobbyshell.headShape
import org.melmevik.polyplus.client.network.http.responses.Party
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * Selecting Game takes no action; only Wardrobe and Social open another screen.
 */
private fun stepBackNavSelect(screen: OneClientPauseScreen, tab: PauseNavTab) {
    when (tab) {
        PauseNavTab.Game -> {}
        PauseNavTab.Wardrobe -> screen.openWardrobe()
        PauseNavTab.Social -> screen.openSocial()
    }
}

@Composable
private fun BoxWithConstraintsScope.partyBarContent(current: Party?) {
    // Without a party, the bar shows the local player alone instead of a roster.
    if (current != null) {
        // The roster is given the box's full width.
        PartyRoster(
            host = PauseHost,
            party = current,
            width = maxWidth,
        )
    } else {
        Row(
            modifier = Modifier.fillMaxHeight(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Size and shape both come from BAR_HEAD, so the clip always matches the head.
            PlayerHead(
                playerUuid = ClientPlatform.localPlayerUuid(),
                size = BAR_HEAD,
                shape = headShape(BAR_HEAD),
                modifier = Modifier.centerVerticallyExact(),
            )
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // The name stays on one line and ends in an ellipsis, so a long name cannot grow
                // the bar's height.
                Text(
                    ClientPlatform.localPlayerName(),
                    style = OneConfigTheme.current.typography.body.copy(fontWeight = FontWeight.Medium),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                )
                Text(
                    "You",
                    color = OneConfigTheme.current.mutedText,
                    style = OneConfigTheme.current.typography.caption,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                )
            }
        }
    }
}

/**
 * Positions a tag so its bottom-center anchors at the avatar's on-screen position.
 * [spot] is the fractional `(x, y)` of the avatar in the root and [root] the root size.
 * Reports a zero size, so the tag floats free of the surrounding layout.
 */
private fun avatarTagMeasure(
    spot: Offset,
    root: Size,
): MeasureScope.(Measurable, Constraints) -> MeasureResult = { measurable, constraints ->
    val placeable = measurable.measure(constraints.copy(minWidth = 0, minHeight = 0))
    val x = (spot.x * root.width).roundToInt()
    // Keep the tag's top edge below the navbar.
    val y = (spot.y * root.height).roundToInt()
        .coerceAtLeast(LobbyLayout.navbarHeight.roundToPx() + placeable.height)
    layout(0, 0) {
        // The anchor becomes the tag's bottom-center. For example, spot (0.5, 0.05) in a 1000x600
        // root, a 80x20 tag and a 40px navbar give y = 30, raised to 60, so the tag lands at (460,
        // 40).
        placeable.place(x - placeable.width / 2, y - placeable.height)
    }
}
