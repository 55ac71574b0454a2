package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.MenuItem
import org.melmevik.oneconfig.api.ui.v1.components.MenuItemSize
import org.melmevik.oneconfig.api.ui.v1.components.PlayerHead
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.lobbyshell.headShape
import org.melmevik.polyplus.client.gui.lobbyshell.popup
import org.melmevik.polyplus.client.gui.socialSuccessColor
import org.melmevik.polyplus.client.network.http.responses.Party

private val PartyPopoverWidth = 250.dp

/** The member popover: an identity+status header plus whichever actions apply to this person. */
@Composable
fun MemberPopoverContent(host: SocialHost, party: Party, cell: PartyCell, onClose: () -> Unit) {
    val theme = OneConfigTheme.current
    // These are built before layout. A null item, or an empty leader list, means that action does
    // not apply, and its section is left out of the popover.
    val join = memberJoinItem(host, cell, onClose)
    val mute = memberMuteItem(cell)
    val leader = memberLeaderItems(party, cell, onClose)

    Column(
        modifier = Modifier.width(PartyPopoverWidth).popup().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Quick details
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val uuid = seedOf(cell.id)
            // When the person is not speaking, a plain `Modifier` is used, so `then` adds nothing
            // and the head has no border.
            val speakingBorder = if (cell.speaking) Modifier.border(1.dp, socialSuccessColor, headShape(38.dp)) else Modifier
            PlayerHead(uuid, 38.dp, shape = headShape(38.dp), modifier = Modifier.then(speakingBorder))
            // `weight(1f)` gives the text the width left after the 38dp head. That bound is what
            // lets long names ellipsize instead of overflowing the 250dp popover.
            Column(verticalArrangement = Arrangement.spacedBy(2.dp), modifier = Modifier.weight(1f)) {
                Text(
                    text = if (cell.leader) "${cell.name} · Leader" else cell.name,
                    style = theme.typography.body.copy(fontWeight = FontWeight.Medium),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The viewer's own cell always counts as online. For anyone else, a missing member
                // record counts as offline, because `cell.member?.online == true` is false on
                // null.
                Text(
                    text = locationLabel(
                        cell.state,
                        online = if (!cell.self) cell.member?.online == true else true,
                    ),
                    color = theme.mutedText,
                    style = theme.typography.small,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The voice line is omitted entirely when `voiceLabel` returns null.
                voiceLabel(cell.member, cell.state)?.let {
                    Text(
                        it,
                        color = theme.mutedText,
                        style = theme.typography.small,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }

        join?.let {
            OptionalIconTextButton(
                it.label,
                it.icon,
                onClick = it.onClick,
                style = ControlStyle.Primary,
                modifier = Modifier.fillMaxWidth(),
                enabled = true,
            )
        }

        // The volume control appears only when a mute action exists, so both share the same
        // condition.
        mute?.let {
            MemberVolume(cell.id)
            OptionalIconTextButton(
                it.label,
                it.icon,
                onClick = it.onClick,
                style = ControlStyle.Secondary,
                modifier = Modifier.fillMaxWidth(),
                enabled = true,
            )
        }

        if (leader.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                leader.forEach { item ->
                    MenuItem(
                        text = item.label,
                        onClick = item.onClick,
                        size = MenuItemSize.Compact,
                        enabled = item.enabled,
                        danger = item.danger,
                    )
                }
            }
        }
    }
}
