/*
 * Renders the lobby's party controls: a per-player invite control and the trigger that opens the
 * party menu popup. SceneTagInvite reads PartyRepository's party and outgoing-invite flows as
 * Compose state, so it recomposes whenever either changes. It matches players with
 * PartyRepository.samePlayer instead of plain string equality. The menu button goes through
 * PartyPopupButton, which wraps AnchoredPopupButton and hands each popup's content a close
 * callback.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.design.ui.components.AnchoredPopupButton
import org.melmevik.design.ui.components.Placement
import org.melmevik.design.ui.components.Text
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.polyplus.client.gui.ThemedIcon
import org.melmevik.polyplus.client.gui.socialSuccessColor
import org.melmevik.polyplus.client.network.http.responses.Party
import org.melmevik.polyplus.client.party.PartyRepository

/**
 * Invite control for a player tag: hidden when the player is already in the party or the party can't
 * invite, an "Invited" marker when an outgoing invite to the player is pending, otherwise an invite button.
 */
@Composable
fun SceneTagInvite(player: String) {
    val party by PartyRepository.party.collectAsState()
    val outgoing by PartyRepository.outgoingInvites.collectAsState()
    // Copying the delegated state into a local val lets Kotlin smart-cast it to non-null below,
    // which a delegated property does not allow.
    val current = party
    // With no party at all, both the membership and permission checks are skipped, and the control
    // falls through to the pending-invite check.
    if (current != null) {
        if (current.members.any { PartyRepository.samePlayer(it.player, player) } || !PartyRepository.canInvite(current)) {
            return
        }
    }
    // A pending outgoing invite takes priority over the button, so the same player cannot be
    // invited twice from this tag.
    if (outgoing.any { PartyRepository.samePlayer(it.recipient, player) }) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ThemedIcon("check-circle", socialSuccessColor, 14.dp)
            Text(
                "Invited",
                color = PolyTheme.current.mutedText,
                style = PolyTheme.current.typography.small,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false
            )
        }
    } else {
        // remember(player) keeps one click lambda across recompositions and rebuilds it only when
        // the player changes.
        NavIconButton(
            "assets/polyplus/mainmenu/user-plus-01.svg",
            "Invite to party",
            remember(player) { { PartyRepository.invite(player) } },
            size = TagInviteSize
        )
    }
}

/** The overflow button that opens the party menu. */
@Composable
private fun PartyMenuButton(
    party: Party,
    onVoice: () -> Unit,
) {
    // The popup's close callback is passed into the menu content so a menu action can dismiss the
    // popup itself.
    PartyPopupButton(
        icon = "assets/polyplus/mainmenu/dots-vertical.svg",
        contentDescription = "Party"
    ) { close -> partyMenuButtonContent(party, onVoice, close) }
}

/**
 * Shared shell for the party popup triggers: an icon button whose popup appears above its end edge,
 * separated by [PartyPopupGap].
 */
@Composable
private fun PartyPopupButton(
    icon: String,
    contentDescription: String,
    tint: Color = Color.Unspecified,
    content: @Composable (close: () -> Unit) -> Unit
) = AnchoredPopupButton(
    trigger = { open, toggle, triggerModifier -> partyPopupButtonTrigger(icon, contentDescription, tint, open, toggle, triggerModifier) },
    placement = Placement.AboveEnd,
    gap = PartyPopupGap,
    content = content,
    contentDescription = contentDescription
)
