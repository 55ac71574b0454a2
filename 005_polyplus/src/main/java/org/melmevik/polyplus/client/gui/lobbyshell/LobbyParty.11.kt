/*
 * Renders a single party member as a row in the lobby party list. The row is built inside the
 * content slot of socialControl. The caller's modifier, hover state and label feed into it. The
 * roster tier and the compact switch decide how much text appears next to the member's head. Both
 * the context menu and the hover behaviour are keyed to the member's PartyCell, with its party and
 * host.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.design.ui.components.HoverState
import org.melmevik.design.ui.components.Text
import org.melmevik.design.ui.components.control
import org.melmevik.design.ui.components.contextMenu
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.polyplus.client.gui.lobbysocial.PartyCell
import org.melmevik.polyplus.client.gui.lobbysocial.SocialHost
import org.melmevik.polyplus.client.gui.lobbysocial.memberMenuItems
import org.melmevik.polyplus.client.gui.lobbysocial.socialHover
import org.melmevik.polyplus.client.gui.socialSuccessText
import org.melmevik.polyplus.client.gui.socialTextPrimary
import org.melmevik.polyplus.client.network.http.responses.Party

// Draws one row of the party list: the member's head, plus name and detail text unless only heads are shown.
@Composable
private fun PartyEntry(
    party: Party,
    cell: PartyCell,
    host: SocialHost,
    label: String,
    compact: Boolean,
    tier: RosterTier,
    flag: Boolean,
    hover: HoverState,
    modifier: Modifier,
) {
    // The Row applies the triggerModifier and toggle that socialControl hands to its content
    // lambda, so activating the row runs that toggle under the same label. The context menu
    // builder is remembered with host, party and cell as keys, so it is rebuilt only when one of
    // those changes. Items spread 6dp apart in compact mode and 8dp otherwise.
    socialControl(modifier, label, null, hover, false, false, { }, { toggle, triggerModifier ->
        Row(
            modifier = modifier
                .then(triggerModifier)
                .height(IntrinsicSize.Max)
                .rowFrame(false, hover.hovered, PolyTheme.shape(8.dp))
                .contextMenu(menuItems = remember(host, party, cell) { { memberMenuItems(host, party, cell) } })
                .hoverable(hover.interactionSource)
                .then(socialHover(cell.name))
                .control(label, toggle, shape = PolyTheme.shape(8.dp)),
            horizontalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The head is drawn in every tier, so a RosterTier.Heads row still shows something.
            EntryHead(cell, Modifier.centerVerticallyExact())

            // Only RosterTier.Heads drops the text column. Every other tier gets the name, and
            // gets the detail too when not compact.
            if (tier != RosterTier.Heads) {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // The name uses the success colour while cell.speaking is true, and the
                    // primary colour otherwise. It is limited to one unwrapped line that ends in
                    // an ellipsis, at 12sp when compact and 14sp otherwise.
                    Text(
                        cell.name,
                        color = if (cell.speaking) socialSuccessText else socialTextPrimary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        style = PolyTheme.current.typography.body.copy(
                            fontSize = if (compact) 12.sp else 14.sp,
                            fontWeight = FontWeight.Medium,
                        ),
                    )
                    // A compact row shows only the name line and skips the detail caption.
                    if (!compact) {
                        // For a leader, the detail gets a prefix: a detail of "Lobby" becomes
                        // "Leader · Lobby". Members who are not leaders show cell.detail
                        // unchanged.
                        Text(
                            if (cell.leader) "Leader · ${cell.detail}" else cell.detail,
                            color = PolyTheme.current.mutedText,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                            style = PolyTheme.current.typography.caption,
                        )
                    }
                }
            }

        }
    }, { }, extra = Modifier, shape = PolyTheme.shape(8.dp), providerLogo = null)


}
