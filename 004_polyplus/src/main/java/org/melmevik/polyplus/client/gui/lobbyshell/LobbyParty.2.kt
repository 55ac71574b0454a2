package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.AnchoredPopupButton
import org.melmevik.oneconfig.api.ui.v1.components.Placement
import org.melmevik.oneconfig.api.ui.v1.components.rememberHoverState
import org.melmevik.polyplus.client.gui.lobbysocial.PartyCell
import org.melmevik.polyplus.client.gui.lobbysocial.SocialHost
import org.melmevik.polyplus.client.network.http.responses.Party

/** Empty party slot: a plus seat that opens the invite picker. */
@Composable
private fun InviteSeat(
    party: Party,
    modifier: Modifier,
) {
    // The plus seat has its own hover source, separate from any member cell.
    val hover = rememberHoverState()
    AnchoredPopupButton(
        label = "Invite to party",
        modifier = modifier,
        placement = Placement.AboveStart,
        gap = PartyPopupGap,
        trigger = { _, toggle, triggerModifier ->
            Avatar(
                type = AvatarType.PLUS,
                modifier = triggerModifier
                    .perFrameInteractionSolver(hover)
                    .clickable(role = Role.Button, onClick = toggle),
            )
        },
    ) { close ->
        InvitePicker(party = party, modifier = Modifier, onDone = close)
    }
}

/**
 * One social member in a party rail: a circular face that expands in place into a name and
 * detail label on hover. [tier] decides the width ceiling; the cell is always [RosterTier.SIZE]
 * tall. Tapping opens [EntryPopup], whose content depends on who the member is.
 */
@Composable
private fun PartyEntry(
    host: SocialHost,
    party: Party,
    cell: PartyCell,
    tier: RosterTier,
    modifier: Modifier = Modifier.widthIn(max = tier.width),
) {
    val compact = tier == RosterTier.Compact
    // One hover source shared by the face (leader ring) and the expander (widen + name),
    // so the whole cell behaves as a single control.
    val hover = rememberHoverState()
    // The name text below is cleared from semantics, so this string is the cell's only accessible
    // text, including in Compact where no name is drawn. A leader reads as "Name, leader, detail".
    val label = if (cell.leader) "${cell.name}, leader, ${cell.detail}" else "${cell.name}, ${cell.detail}"
    AnchoredPopupButton(
        label = label,
        placement = Placement.AboveStart,
        gap = PartyPopupGap,
        trigger = { appearHovered, toggle, triggerModifier ->
            Row(
                modifier = triggerModifier
                    .then(modifier)
                    .height(RosterTier.SIZE)
                    .expandingPanel(name = cell.name, detail = cell.detail, tier = tier, rest = 3.dp, hovered = hover.hovered)
                    .perFrameInteractionSolver(hover)
                    .clickable(role = Role.Button, onClick = toggle),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The face shows as hovered both under the pointer and while its popup is open.
                AvatarFace(cell.imageUrl, cell.masked, hover.hovered || appearHovered, Modifier.membershipRing(cell.leader))
                // In Compact tier only the face is drawn, and the expander widens to no visible
                // text.
                if (!compact) {
                    // Kept out of the semantics tree: `label` above already carries this text.
                    Box(
                        modifier = Modifier
                            .padding(end = 8.dp)
                            .weight(1f)
                            .clearAndSetSemantics {},
                    ) {
                        Text(
                            text = cell.name.autosize(RosterTier.NAME_SIZE, RosterTier.NAME_MIN),
                            modifier = Modifier.fillWidthAndCenterText(),
                            // A leader reads in gold; anyone masked mutes to grey.
                            color = when {
                                // Leader is tested first, so a masked leader still shows in gold
                                // rather than grey.
                                cell.leader -> Colors.PrimaryHighlight
                                cell.masked -> Colors.Body
                                else -> Colors.HeaderText
                            },
                            type = TextType.Text,
                            maxLines = 1,
                            overflow = TextOverflow.Clip,
                        )
                        Text(
                            text = cell.detail.autosize(RosterTier.DETAIL_SIZE, RosterTier.DETAIL_MIN),
                            modifier = Modifier.fillWidthAndCenterText(),
                            color = cell.masked.ifTrue(Colors.Body),
                            type = TextType.Text,
                            maxLines = 1,
                            overflow = TextOverflow.Clip,
                        )
                    }
                }
            }
        },
    ) { close ->
        // Only the current leader moderates.
        val amLeader = host.partyLeader(party) == host.selfId
        // Order matters: a masked cell shows the private notice even when it is self or the viewer
        // leads. Self is checked before leadership, so a leader tapping their own face gets
        // LeaveParty, not ModerateMember.
        if (cell.masked) {
            EntryPopup {
                ProfileIsPrivate(Modifier.width(200.dp))
            }
        } else if (cell.self) {
            EntryPopup {
                LeaveParty(party, Modifier.width(200.dp))
            }
        } else if (amLeader) {
            // amLeader is computed inside the popup content, so it reflects the leader when the
            // popup opens, not when the cell was first composed.
            EntryPopup {
                ModerateMember(host, party, cell, close, Modifier.width(200.dp))
            }
        } else {
            EntryPopup {
                FriendOverview(host, cell.target, cell.detail, cell.leader, Modifier.width(200.dp))
            }
        }
    }
}

/**
 * Shared by the invite seat and member popups so both open the same distance from their trigger.
 */
private val PartyPopupGap = 8.dp
