/*
 * Builds the popover shown for one party member, using only that member's PartyCell and the Party.
 * Helper functions are asked for the join, mute, sound-mute and leader actions before any layout
 * happens. The layout is a header row with the head, name, location and optional voice and link
 * lines, then only the actions that came back. The onClose callback goes only to the join and
 * leader helpers, so only those actions can close the popover.
 */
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
import org.melmevik.design.ui.components.ControlStyle
import org.melmevik.design.ui.components.MenuItem
import org.melmevik.design.ui.components.MenuItemSize
import org.melmevik.design.ui.components.Text
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.oneconfig.api.ui.v1.components.PlayerHead
import org.melmevik.polyplus.client.gui.socialSuccessColor
import org.melmevik.polyplus.client.gui.lobbyshell.headShape
import org.melmevik.polyplus.client.gui.lobbyshell.popup
import org.melmevik.polyplus.client.network.http.responses.Party
import org.melmevik.polyplus.client.party.LinkQuality

/**
 * The fixed width makes long names and link readouts end in an ellipsis instead of stretching the
 * popup.
 */
private val PartyPopoverWidth = 292.dp

/** A member popover: the player head, their state, voice and link readouts, then the member's actions. */
@Composable
fun MemberPopoverContent(
    host: SocialHost,
    party: Party,
    cell: PartyCell,
    onClose: () -> Unit,
) {
    val theme = PolyTheme.current
    // A null result here leaves out that button and its volume control, and an empty leader list
    // leaves out the whole leader menu.
    val joinAction = memberJoinItem(host, cell, onClose)
    val muteItem = memberMuteItem(cell)
    val soundMuteItem = memberSoundMuteItem(cell)
    val joinIcon = joinAction?.icon
    val muteIcon = muteItem?.icon
    val leaderItems = memberLeaderItems(party, cell, onClose)
    Column(Modifier.width(PartyPopoverWidth).popup().padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The border and the head use the same headShape(38.dp), so the speaking outline
            // follows the head's clipped outline; without speaking there is no border.
            PlayerHead(
                seedOf(cell.id),
                38.dp,
                modifier = if (cell.speaking) Modifier.border(1.dp, socialSuccessColor, headShape(38.dp)) else Modifier,
                shape = headShape(38.dp)
            )
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // A leader's line reads as the name followed by " · Leader"; everyone else shows
                // just the name, cut to one line.
                val head = if (cell.leader) "${cell.name} \u00b7 Leader" else cell.name
                Text(head, style = PolyTheme.current.typography.body.copy(fontWeight = FontWeight.Medium), maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The local player always counts as online; others only when their member entry says so.
                val online = if (cell.self) true else cell.member?.online == true
                Text(
                    locationLabel(cell.state, online),
                    style = PolyTheme.current.typography.small,
                    color = theme.mutedText,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The voice line shows only when voiceLabel returns text for this member and
                // state.
                voiceLabel(cell.member, cell.state)?.let { Text(it, style = PolyTheme.current.typography.small, color = theme.mutedText, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                // With no link data for the cell, the whole latency line is skipped.
                cell.link?.let { link ->
                    val linkColor = when (link.quality) {
                        LinkQuality.Good -> theme.mutedText
                        LinkQuality.Fair -> theme.warning
                        LinkQuality.Poor -> theme.error
                    }
                    // For example, rttMillis 120 and lossPercent 3 produce the link label followed
                    // by " · 120 ms · 3% lost".
                    Text(
                        "${linkLabel(link)} \u00b7 ${link.rttMillis} ms \u00b7 ${link.lossPercent}% lost",
                        style = PolyTheme.current.typography.small,
                        color = linkColor,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
        joinAction?.let {
            // Join is the one primary-styled action; the mute buttons below use the secondary
            // style.
            OptionalIconTextButton(it.label, joinIcon, it.onClick, Modifier.fillMaxWidth(), ControlStyle.Primary, true)
        }
        muteItem?.let {
            // The volume control for cell.id appears only together with its mute button, and the
            // same applies to the sound volume below.
            MemberVolume(cell.id)
            OptionalIconTextButton(it.label, muteIcon, it.onClick, Modifier.fillMaxWidth(), ControlStyle.Secondary, true)
        }
        soundMuteItem?.let {
            MemberSoundVolume(cell.id)
            OptionalIconTextButton(it.label, it.icon, it.onClick, Modifier.fillMaxWidth(), ControlStyle.Secondary, true)
        }
        // Each leader action becomes a compact menu item whose enabled and danger flags come
        // unchanged from the helper.
        if (leaderItems.isNotEmpty()) Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            leaderItems.forEach { action ->
                MenuItem(action.label, action.onClick, size = MenuItemSize.Compact, enabled = action.enabled, danger = action.danger)
            }
        }
    }
}
