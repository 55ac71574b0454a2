package org.melmevik.polyplus.client.gui.gamesocial

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.SectionHeader
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.polyplus.client.gui.lobbysocial.FriendFilter
import org.melmevik.polyplus.client.gui.lobbysocial.InboxItem
import org.melmevik.polyplus.client.gui.lobbysocial.InboxLine
import org.melmevik.polyplus.client.gui.lobbysocial.RosterSections
import org.melmevik.polyplus.client.gui.lobbysocial.SocialList
import org.melmevik.polyplus.client.gui.lobbysocial.SocialPageState
import org.melmevik.polyplus.client.gui.lobbysocial.SocialSnapshot
import org.melmevik.polyplus.client.gui.lobbysocial.visibleFriends

// Scrollable friends-page content: add-friend row with optional blocked button,
// pending requests, then the friend roster.
@Composable
private fun ColumnScope.FriendsBodyContent(
    window: SocialWindowState,
    state: SocialPageState,
    snapshot: SocialSnapshot,
    requests: List<InboxItem>,
) {
    Row(Modifier.fillMaxWidth().padding(horizontal = Inset), horizontalArrangement = Arrangement.spacedBy(Inset), verticalAlignment = Alignment.Top) {
        // Weight 1 lets the add-friend button take whatever width the blocked button leaves, so
        // the row stays full width with or without it.
        AddFriendButton(state, Modifier.weight(1f))
        // With no blocked users the button is left out rather than showing a zero count.
        if (snapshot.blocked.isNotEmpty()) {
            TextButton("Blocked ${snapshot.countLabel(snapshot.blocked.size, SocialList.Blocked)}", window::showBlocked, Modifier, size = ControlSize.Large)
        }
    }

    // Header and rows are skipped together, so an empty list leaves no bare heading.
    if (requests.isNotEmpty()) {
        // The label passes both Incoming and Outgoing, since the requests list mixes requests in
        // both directions.
        SectionHeader("Requests ${snapshot.countLabel(requests.size, SocialList.Incoming, SocialList.Outgoing)}", Modifier.padding(start = Inset, top = 12.dp, bottom = 6.dp))
        requests.forEach { Box(Modifier.padding(horizontal = Inset), Alignment.TopStart) { InboxLine(it) } }
    }

    // The filter is fixed at All here, so this page never narrows the roster by filter; only
    // visibleFriends decides which friends show.
    val filter = FriendFilter.All

    RosterSections(state, visibleFriends(state, snapshot, filter))
}
