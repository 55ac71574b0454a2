package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.AnchoredPopupButton
import org.melmevik.oneconfig.api.ui.v1.components.Placement
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.ThemedIcon
import org.melmevik.polyplus.client.gui.socialSuccessColor
import org.melmevik.polyplus.client.network.http.responses.Party
import org.melmevik.polyplus.client.party.PartyRepository

// Invite a player from their tag: an invite button while they can be invited, a muted
// "Invited" marker once invited, and nothing for players already in our party or when
// the current party can't invite.
@Composable
fun SceneTagInvite(player: String) {
    val party by PartyRepository.party.collectAsState()
    val outgoing by PartyRepository.outgoingInvites.collectAsState()
    // Copied into a local because a delegated property can't be smart-cast, so the null check
    // below wouldn't narrow `party` itself.
    val current = party
    // With no party, only the outgoing invites decide what is shown.
    if (current != null) {
        val inParty = current.members.any { PartyRepository.samePlayer(it.player, player) }
        if (inParty || !PartyRepository.canInvite(current)) return
    }
    // Matched with samePlayer, the same test used for members above, so both checks treat names
    // alike.
    val invited = outgoing.any { PartyRepository.samePlayer(it.recipient, player) }
    if (invited) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ThemedIcon("check-circle", socialSuccessColor, size = 14.dp)
            Text(
                "Invited",
                color = OneConfigTheme.current.mutedText,
                style = OneConfigTheme.current.typography.small,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
        }
    } else {
        NavIconButton("assets/polyplus/mainmenu/user-plus-01.svg", "Invite to party", onClick = { PartyRepository.invite(player) }, size = TagInviteSize)
    }
}

// The party's context menu, opened from a vertical-dots button.
@Composable
private fun PartyMenuButton(party: Party, onVoice: () -> Unit) {
    // The popup's close callback is handed to the menu so a chosen item can dismiss the panel.
    PartyPopupButton("assets/polyplus/mainmenu/dots-vertical.svg", "Party") { close ->
        PartyMenuContent(party, onVoice, close)
    }
}

// Icon-only popup button with an anchored popover panel placed above the trigger's end.
@Composable
private fun PartyPopupButton(
    icon: String,
    contentDescription: String,
    tint: Color = Color.Unspecified,
    content: @Composable (close: () -> Unit) -> Unit,
) {
    // `open` drives `active`, so the trigger stays highlighted while its popover is showing.
    AnchoredPopupButton(
        contentDescription,
        { open, toggle, triggerModifier ->
            NavIconButton(icon, contentDescription, onClick = toggle, modifier = triggerModifier, tint = tint, active = open)
        },
        placement = Placement.AboveEnd,
        gap = PartyPopupGap,
        content = content,
    )
}
