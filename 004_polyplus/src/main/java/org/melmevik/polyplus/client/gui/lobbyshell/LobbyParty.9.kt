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
import org.melmevik.oneconfig.api.ui.v1.components.HoverState
import org.melmevik.oneconfig.api.ui.v1.components.Menu
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.contextMenu
import org.melmevik.oneconfig.api.ui.v1.components.oneConfigClickable
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.lobbysocial.PartyCell
import org.melmevik.polyplus.client.gui.lobbysocial.SocialHost
import org.melmevik.polyplus.client.gui.lobbysocial.memberMenuItems
import org.melmevik.polyplus.client.gui.lobbysocial.socialHover
import org.melmevik.polyplus.client.gui.socialSuccessText
import org.melmevik.polyplus.client.gui.socialTextPrimary
import org.melmevik.polyplus.client.network.http.responses.Party

// =====================================================================================
// Party entry - head + name/detail
// =====================================================================================

/**
 * A party entry. One row shape, graded by tier as the card narrows - the head is always
 * shown, the name/detail column is dropped on the heads-only tier. Clicking the row toggles
 * its menu; a right-click opens the member context menu.
 */
@Composable
private fun PartyEntry(
    host: SocialHost,
    party: Party,
    cell: PartyCell,
    label: String,
    compact: Boolean,
    tier: RosterTier,
    hover: HoverState,
    modifier: Modifier = Modifier,
) {
    // The click menu and the right-click context menu both come from memberMenuItems with the same
    // host, party and cell, so they list the same entries. The context-menu lambda is remembered
    // on those three keys, so it is rebuilt only when one of them changes.
    Menu(items = { memberMenuItems(host, party, cell) }) { _, toggle, triggerModifier ->
        Row(
            modifier
                .then(triggerModifier)
                .height(IntrinsicSize.Max)
                .rowFrame(
                    selected = false,
                    hovered = hover.hovered,
                    shape = OneConfigTheme.shape(8.dp),
                )
                .contextMenu(items = remember(host, party, cell) { { memberMenuItems(host, party, cell) } })
                .hoverable(hover.interactionSource)
                .then(socialHover(cell.name))
                .oneConfigClickable(label, toggle, shape = OneConfigTheme.shape(8.dp)),
            horizontalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The head is drawn on every tier, so a row never ends up empty.
            EntryHead(cell, Modifier.centerVerticallyExact())
            // On the Heads tier the name/detail column is dropped entirely, so the row holds only
            // the head.
            if (tier != RosterTier.Heads) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // a speaking member's name switches to the success color
                    Text(
                        cell.name,
                        color = if (cell.speaking) socialSuccessText else socialTextPrimary,
                        style = OneConfigTheme.current.typography.body.copy(
                            fontSize = if (compact) 12.sp else 14.sp,
                            fontWeight = FontWeight.Medium,
                        ),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                    )
                    // Compact rows drop the detail line and keep only the name, which also shrinks
                    // from 14sp to 12sp.
                    if (!compact) {
                        // Leaders get a prefix on their detail, so a detail of "X" reads "Leader ·
                        // X". Non-leaders show the detail unchanged.
                        Text(
                            if (cell.leader) "Leader \u00b7 ${cell.detail}" else cell.detail,
                            color = OneConfigTheme.current.mutedText,
                            style = OneConfigTheme.current.typography.caption,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                        )
                    }
                }
            }
        }
    }
}
