package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.components.PlayerHead
import org.melmevik.oneconfig.api.ui.v1.components.TabItem
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyLayout
import org.melmevik.polyplus.client.gui.lobbyshell.NavTabRow
import org.melmevik.polyplus.client.gui.lobbyshell.Wordmark
import org.melmevik.polyplus.client.gui.lobbyshell.headShape
import org.melmevik.polyplus.client.gui.lobbyshell.navTabBadge
import org.melmevik.polyplus.client.gui.lobbyshell.socialDotLabel
import org.melmevik.polyplus.client.party.PartyRepository
import org.melmevik.polyplus.client.social.GroupsRepository
import org.melmevik.polyplus.client.utils.ClientPlatform

@Composable
private fun StepBackNav(screen: OneClientPauseScreen) {
    // Either flow emitting recomposes the nav, so the badge updates while the screen is open.
    val groups by GroupsRepository.groups.collectAsState()
    val invites by PartyRepository.incomingInvites.collectAsState()
    // show unread dot for social tab whenever any group has new messages or any pending invite
    // exists
    val socialBadge = socialDotLabel(groups.any { it.unread }, invites.isNotEmpty())
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(LobbyLayout.navbarHeight)
            .padding(horizontal = LobbyLayout.margin),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // This box and the right-hand row both take weight 1f, so they split the leftover width
        // equally and the tab row stays centered between them.
        Box(Modifier.weight(1f)) { Wordmark() }
        // the game tab is selected; the social tab only shows while online
        NavTabRow(
            buildList<TabItem<PauseNavTab>> {
                add(TabItem(value = PauseNavTab.Game, label = "Game"))
                add(TabItem(value = PauseNavTab.Wardrobe, label = "Wardrobe"))
                if (screen.online) {
                    // The badge is turned on only when socialDotLabel returns a label, and that
                    // same label is passed as the dot.
                    add(TabItem(value = PauseNavTab.Social, label = "Social", badge = navTabBadge(socialBadge != null), dot = socialBadge))
                }
            },
            selected = PauseNavTab.Game,
            onSelect = { tab -> screen.onTab(tab) },
        )
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        ) {
            CustomizeButton(screen)
            IconButton(icon = "settings", contentDescription = "Settings", onClick = screen::openSettings)
            // spacedBy also puts 8dp on each side of this spacer, so the gap before the name is 8
            // + 2 + 8 = 18dp.
            Spacer(Modifier.width(2.dp))
            // Limited to one line with an ellipsis, so a long name gets cut off inside the
            // weighted row instead of wrapping and growing the navbar.
            Text(
                text = ClientPlatform.localPlayerName(),
                style = OneConfigTheme.current.typography.body.copy(fontWeight = FontWeight.Medium),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The size and the shape both use 38.dp; change them together.
            PlayerHead(uuid = ClientPlatform.localPlayerUuid(), size = 38.dp, modifier = Modifier, shape = headShape(38.dp))
        }
    }
}
