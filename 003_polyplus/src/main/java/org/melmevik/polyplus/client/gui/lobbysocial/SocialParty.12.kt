package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.components.ButtonStyle
import org.melmevik.oneconfig.api.ui.v1.components.MenuItem
import org.melmevik.oneconfig.api.ui.v1.components.MenuItemSize
import org.melmevik.oneconfig.api.ui.v1.components.PlayerHead
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.polyplus.client.gui.mutedText
import org.melmevik.polyplus.client.gui.socialSuccessColor
import org.melmevik.polyplus.client.gui.themedIcon
import org.melmevik.polyplus.client.gui.lobbyshell.Label
import org.melmevik.polyplus.client.gui.lobbyshell.headShape
import org.melmevik.polyplus.client.gui.lobbyshell.popup
import org.melmevik.polyplus.client.network.http.responses.Party

private val PartyPopoverWidth = 206.dp

/**
 * A popover listing a member's head/name/location/voice, the join action,
 * the mute action with its volume control, and the leader management actions.
 */
@Composable
private fun MemberPopoverContent(host: SocialHost, cell: PartyCell, onClose: () -> Unit, party: Party) {
    Column(
        modifier = Modifier.width(PartyPopoverWidth).popup().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The outline reuses the head's 38dp shape so it traces the head exactly. When not
            // speaking, a plain Modifier leaves the head without any border.
            val speaking = if (cell.speaking) Modifier.border(1.dp, socialSuccessColor, headShape(38.dp)) else Modifier
            PlayerHead(seedOf(cell.id), 38.dp, Modifier.then(speaking), shape = headShape(38.dp))
            // weight(1f) lets the text column take the width the head leaves over.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Label(
                    if (cell.leader) "${cell.name} · Leader" else cell.name,
                    size = 14.sp, weight = FontWeight.Medium,
                )
                // Your own cell always counts as online. Another member counts as online only when
                // it has a member entry whose online flag is true; a missing member or missing
                // flag reads as offline.
                Label(locationLabel(cell.state, online = cell.self || cell.member?.online == true), size = 12.sp, color = mutedText)
                voiceLabel(cell.member, cell.state)?.let { Label(it, size = 12.sp, color = mutedText) }
            }
        }
        // The join button is left out entirely when no join action applies.
        memberJoinItem(host, cell, onClose)?.let { join ->
            TextButton(text = join.label, onClick = join.onClick, icon = join.icon?.let { themedIcon(it) }, style = ButtonStyle.Primary, fullWidth = true, modifier = Modifier.fillMaxWidth().height(38.dp))
        }
        // The volume control appears only when a mute action exists, and always directly above the
        // mute button.
        memberMuteItem(cell)?.let { mute ->
            MemberVolume(cell.id)
            TextButton(text = mute.label, onClick = mute.onClick, icon = mute.icon?.let { themedIcon(it) }, style = ButtonStyle.Secondary, fullWidth = true, modifier = Modifier.fillMaxWidth().height(38.dp))
        }
        val items = memberLeaderItems(party, cell, onClose)
        // The whole leader block, with its spacing, is skipped when there are no items.
        if (items.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                items.forEach { item ->
                    MenuItem(
                        item.label,
                        null,
                        null,
                        MenuItemSize.Compact,
                        item.danger,
                        false,
                        item.enabled,
                        null,
                        Modifier,
                        null,
                        item.onClick,
                    )
                }
            }
        }
    }
}
