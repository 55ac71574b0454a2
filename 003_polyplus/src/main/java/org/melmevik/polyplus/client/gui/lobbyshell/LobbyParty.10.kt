package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.polyplus.client.gui.ThemedIcon
import org.melmevik.polyplus.client.gui.socialSuccessColor
import org.melmevik.polyplus.client.gui.mutedText
import org.melmevik.polyplus.client.gui.themedIcon
import org.melmevik.polyplus.client.party.PartyRepository

private val TagInviteSize = 22.dp

// Shows an "Invited" label when an invite to the player is pending, otherwise an invite button.
// Nothing is shown if the player is already a member or the party does not allow inviting.
@Composable
fun SceneTagInvite(player: String) {
    // Collecting both flows as state recomposes this tag when membership or invites change, so the
    // button becomes the label once the invite appears in outgoingInvites.
    val party by PartyRepository.party.collectAsState()
    val outgoing by PartyRepository.outgoingInvites.collectAsState()

    // With no party, both comparisons are false, so the invite button still shows; canInvite is
    // only consulted once a party exists.
    if (party?.members?.any { PartyRepository.samePlayer(it.player, player) } == true || party?.let { PartyRepository.canInvite(it) } == false) return

    // Recipients are matched with samePlayer, the same comparison used for members.
    if (outgoing.any { PartyRepository.samePlayer(it.recipient, player) }) {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            ThemedIcon("check-circle", socialSuccessColor, 14.dp)
            Label("Invited", 12.sp, color = mutedText)
        }
    } else {
        IconButton(themedIcon("assets/polyplus/mainmenu/user-plus-01.svg"), "Invite to party", Modifier.size(TagInviteSize)) {
            PartyRepository.invite(player)
        }
    }
}
