package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceAtLeast
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyDarkChrome
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyLayout

@Composable
private fun BoxWithConstraintsScope.StepBackLayout(
    away: Float,
    narrow: Boolean,
    screen: OneClientPauseScreen,
    place: PausePlace,
    state: PauseState,
) {
    val roomW = maxWidth
    val roomH = maxHeight

    Box(
        Modifier.matchParentSize().graphicsLayer { StepBackAwayLayer(away, this) },
    ) {
        if (screen.staged) {
            AvatarTag(place.title)
        } else if (screen.playerPreview) {
            // Narrow layouts get the smaller 368dp avatar.
            FlatAvatar(place.title, roomW, roomH, if (narrow) 368.dp else 472.dp)
        }
    }

    LobbyDarkChrome { StepBackChromeTop(screen) }
    // Passes the outer constraints scope explicitly, since inside the chrome lambda this refers to
    // another receiver.
    LobbyDarkChrome { StepBackChromeBottom(this@StepBackLayout, narrow, away, place, state, screen) }

    val toolsW = pauseWidgetWidth(narrow)
    // Height left for the widget column once the navbar, gap, party bar, gap between tools and
    // bottom margin are taken from the room; it goes negative when the screen is shorter than
    // those together.
    val widgetRoom = maxHeight - LobbyLayout.navbarHeight - LobbyLayout.gap -
        LobbyLayout.barHeight - TOOLS_GAP - LobbyLayout.margin
    Column(
        Modifier
            .align(Alignment.BottomStart)
            .padding(start = LobbyLayout.margin, bottom = LobbyLayout.margin)
            .width(toolsW)
            .graphicsLayer { StepBackToolsLayer(away, this) },
        verticalArrangement = Arrangement.spacedBy(TOOLS_GAP),
        horizontalAlignment = Alignment.Start,
    ) {
        // Clamped at zero so a short screen never passes a negative height.
        PauseWidgetColumn(screen, toolsW, widgetRoom.coerceAtLeast(0.dp))
        PartyBar(screen, Modifier.fillMaxWidth())
    }
}

@Composable
private fun BoxScope.StepBackCustomize(screen: OneClientPauseScreen) {
    PauseCustomizePanel(
        screen,
        Modifier
            .align(Alignment.TopEnd)
            .padding(top = LobbyLayout.navbarHeight, end = LobbyLayout.margin),
    )
}
