package org.melmevik.polyplus.client.gui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.PlayerHead
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyDarkChrome
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyLayout
import org.melmevik.polyplus.client.gui.lobbyshell.PageScrim
import org.melmevik.polyplus.client.gui.lobbyshell.Wordmark
import org.melmevik.polyplus.client.gui.lobbyshell.headShape
import org.melmevik.polyplus.client.utils.ClientPlatform

/** The top nav row: the wordmark on the left, the local player's name and head on the right. */
@Composable
private fun NavRow(modifier: Modifier) {
    // Unweighted children in a Row are measured before weighted ones, so the name and head get
    // their width first and the wordmark gets what is left.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(LobbyLayout.navbarHeight)
            .padding(horizontal = LobbyLayout.margin),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Left: the wordmark, taking up the remaining width.
        Box(modifier = Modifier.weight(1f)) { Wordmark() }

        // Right: who you are.
        Text(
            ClientPlatform.localPlayerName(),
            style = OneConfigTheme.current.typography.body.copy(fontWeight = FontWeight.Medium),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
        // The same NavHead value is given to the head and to its shape, keeping the two in step.
        PlayerHead(ClientPlatform.localPlayerUuid(), NavHead, shape = headShape(NavHead))
    }
}

/** Draws the nav row inside the lobby's dark chrome. */
@Composable
private fun BoxScope.Shade() {
    LobbyDarkChrome {
        NavRow(Modifier.align(Alignment.TopCenter))
    }
}

/** A lobby page: the scrim, the optional chrome, then the page content. */
@Composable
private fun BoxScope.LobbyFrame(title: String, onBack: () -> Unit, chrome: Boolean, lift: Boolean, content: @Composable () -> Unit) {
    // Box children draw in call order, so the scrim goes first and sits beneath the chrome and the
    // page content.
    PageScrim()
    if (chrome) Shade()
    // Content is called last so it draws above the scrim and the chrome; chrome and lift are
    // passed on as well.
    PageContent(title, onBack, chrome, lift, content)
}
