package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyLayout
import org.melmevik.polyplus.client.gui.lobbyshell.PartyActions
import org.melmevik.polyplus.client.gui.lobbyshell.PartyInviteCards
import org.melmevik.polyplus.client.gui.lobbyshell.centerVerticallyExact
import org.melmevik.polyplus.client.party.PartyRepository
import org.melmevik.polyplus.client.social.SocialOverlay

/**
 * With BAR_HEAD at 0.dp the start inset is half the bar height, e.g. a 40dp bar gives 20dp.
 */
private val BAR_HEAD: Dp = 0.dp
@Composable
private fun PartyBar(screen: OneClientPauseScreen, modifier: Modifier) {
    val party by PartyRepository.party.collectAsState()
    // The start inset centres a BAR_HEAD-sized head within the bar's height.
    Row(
        modifier = modifier.height(LobbyLayout.barHeight).pauseGlass().padding(
            start = (LobbyLayout.barHeight - BAR_HEAD) / 2,
            end = 12.dp,
        ),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the members whatever width the actions and invite cards leave; the
        // constraints scope is passed on so members can size to it.
        BoxWithConstraints(Modifier.weight(1f).fillMaxHeight()) {
            PartyBarMembers(party, this)
        }
        Box(modifier = Modifier.centerVerticallyExact(), contentAlignment = Alignment.TopStart) {
            // Keyed on screen so recompositions reuse one callback until the screen changes.
            val openVoice = remember(screen) { { SocialOverlay.openVoice(screen) } }
            PartyActions(party, if (screen.online) openVoice else null)
        }
        // Invite cards, like the voice action, appear only while online.
        if (screen.online) {
            PartyInviteCards(PauseHost)
        }
    }
}
