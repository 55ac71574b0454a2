package org.melmevik.polyplus.client.gui.gamesocial

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPlacement
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.CompactStatusPicker
import org.melmevik.polyplus.client.gui.lobbysocial.ChatAsPicker
import org.melmevik.polyplus.client.gui.lobbysocial.InboxItem
import org.melmevik.polyplus.client.gui.lobbysocial.PersonHead
import org.melmevik.polyplus.client.gui.lobbysocial.SocialPageState
import org.melmevik.polyplus.client.gui.lobbysocial.SocialPerson
import org.melmevik.polyplus.client.gui.lobbysocial.SocialSnapshot
import org.melmevik.polyplus.client.gui.lobbysocial.seedOf
import org.melmevik.polyplus.client.network.http.responses.PlayerStatus
import org.melmevik.polyplus.client.social.ChatIdentity
import org.melmevik.polyplus.client.social.PlayerStatusRepository
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * Zero spacing between row items; the name column adds its own 2dp start padding.
 */
private val Inset = 0.dp

/**
 * The signed-in user's own row at the top of Social: head, name, status,
 * invites bell and close button.
 */
@Composable
internal fun SelfHeader(
    state: SocialPageState,
    snapshot: SocialSnapshot,
    reconnecting: Boolean,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    invites: List<InboxItem> = emptyList(),
) {
    val status by PlayerStatusRepository.status.collectAsState()
    val selfId = ChatIdentity.selfId()
    // The name shown is that of the delegation currently acted as, if any.
    val activeDelegation = snapshot.delegations.find { it.id == snapshot.actAs }
    // Falls back to the local player's name when actAs matches no delegation, including when there
    // are no delegations.
    val activeName = activeDelegation?.name ?: ClientPlatform.localPlayerName()
    // Keyed on id, name and status so the head is rebuilt when any of them changes; any status
    // other than Offline counts as online.
    val selfPerson = remember(selfId, activeName, status) {
        SocialPerson(
            selfId,
            activeName,
            seedOf(selfId),
            onSameServer = true,
            online = status != PlayerStatus.Offline,
        )
    }

    Row(
        modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(Inset),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PersonHead(selfPerson, 40.dp)
        // Weight 1 gives the name column all width left after the head, bell and close button, so
        // a long name is cut with an ellipsis instead of pushing those off.
        Column(
            Modifier.weight(1f).padding(start = 2.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                activeName,
                style = OneConfigTheme.current.typography.body.copy(fontSize = 16.sp, fontWeight = FontWeight.Medium),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )

            // While reconnecting, a label replaces the status picker, so status cannot be changed
            // until the connection is back.
            if (reconnecting) {
                Text(
                    "Reconnecting",
                    color = OneConfigTheme.current.mutedText,
                    style = OneConfigTheme.current.typography.small,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            } else {
                CompactStatusPicker()
            }
            // The act-as picker appears only when at least one delegation exists.
            if (snapshot.delegations.isNotEmpty()) {
                ChatAsPicker(state, snapshot)
            }
        }

        InvitesBell(invites)

        IconButton(
            "close",
            "Close",
            onClose,
            Modifier.size(34.dp),
            tooltipPlacement = TooltipPlacement.BelowStart,
            color = OneConfigTheme.current.textColor,
        )
    }
}
