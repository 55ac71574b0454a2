/*
 * Renders party-invite rows for a lobby social view and forwards voice volume slider changes to
 * PartyVoiceSettings. Each friend row reads the current outgoing invites and the cached name map
 * from Compose State, so a change to either recomposes the rows. A friend counts as already
 * invited when any outgoing invite's recipient matches them through PartyRepository.samePlayer.
 * That match decides whether the row's button cancels the existing invite or sends a new one.
 */
package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.design.ui.components.ControlSize
import org.melmevik.design.ui.components.ControlStyle
import org.melmevik.design.ui.components.Text
import org.melmevik.design.ui.components.TextButton
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.oneconfig.api.ui.v1.components.PlayerHead
import org.melmevik.polyplus.client.gui.lobbyshell.headShape
import org.melmevik.polyplus.client.network.http.responses.Friend
import org.melmevik.polyplus.client.network.http.responses.PartyInvite
import org.melmevik.polyplus.client.party.PartyRepository
import org.melmevik.polyplus.client.party.PartyVoiceSettings
import org.melmevik.polyplus.client.social.PlayerNamesRepository

/** Applies a device volume slider change to the shown percent and to the voice settings. */
private fun deviceVolumeChanged(input: Boolean, percent: MutableState<Float>, value: Float) {
    // The shown percent is updated before the settings call, so the slider shows the new value
    // even though only one of the two volumes is changed, chosen by the input flag.
    percent.value = value
    if (input) PartyVoiceSettings.setInputVolume(value) else PartyVoiceSettings.setOutputVolume(value)
}


/** One row per candidate friend: head, name, online status and an invite or cancel button. */
@Composable
private fun ColumnScope.InvitePickerItems(
    candidates: List<Friend>,
    outgoingDelegate: State<List<PartyInvite>>,
    namesDelegate: State<Map<String, String>>,
) {
    // Rows follow the order of candidates, and an empty list draws nothing; each friend's pending
    // invite is the first outgoing invite whose recipient samePlayer matches friend.player.
    candidates.forEach { friend ->
        val pending = outgoingDelegate.value
            .firstOrNull { PartyRepository.samePlayer(it.recipient, friend.player) }
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PlayerHead(seedOf(friend.player), size = 28.dp, modifier = Modifier, shape = headShape(28.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(1.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Prefers the name from the names map; when that map has no key for the player,
                // PlayerNamesRepository.nameOr supplies the text, cut to one ellipsized line.
                Text(
                    text = namesDelegate.value[friend.player] ?: PlayerNamesRepository.nameOr(friend.player),
                    style = PolyTheme.current.typography.body.copy(fontWeight = FontWeight.Medium),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                )
                // Status comes only from friend.online, so it is always either "Online" or
                // "Offline".
                Text(
                    text = if (friend.online) "Online" else "Offline",
                    color = PolyTheme.current.mutedText,
                    style = PolyTheme.current.typography.caption,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                )
            }
            // If an outgoing invite to this friend was found, the row offers to cancel that exact
            // invite; otherwise it offers a fresh invite.
            if (pending != null) {
                // remember(pending) keeps the same click lambda until the matched invite changes,
                // so it always cancels the invite shown.
                TextButton(
                    text = "Cancel invite",
                    onClick = remember(pending) { { PartyRepository.cancel(pending) } },
                    modifier = Modifier,
                    size = ControlSize.Large,
                )
            } else {
                // Keyed on friend, so the lambda always invites the player of this row.
                TextButton(
                    text = "Invite",
                    onClick = remember(friend) { { PartyRepository.invite(friend.player) } },
                    modifier = Modifier,
                    style = ControlStyle.Primary,
                    size = ControlSize.Large,
                )
            }
        }
    }
}
