package org.melmevik.polyplus.client.gui.gamesocial

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.SectionHeader
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.SocialGroupAvatar
import org.melmevik.polyplus.client.gui.ThemedIcon
import org.melmevik.polyplus.client.gui.lobbysocial.InvitePicker
import org.melmevik.polyplus.client.gui.lobbysocial.SocialPageState
import org.melmevik.polyplus.client.gui.lobbysocial.SocialPerson
import org.melmevik.polyplus.client.gui.lobbysocial.SocialSnapshot
import org.melmevik.polyplus.client.gui.lobbysocial.SocialThread
import org.melmevik.polyplus.client.gui.lobbysocial.ThreadRow
import org.melmevik.polyplus.client.gui.lobbysocial.RosterRow
import org.melmevik.polyplus.client.gui.lobbysocial.threadMenuItems
import org.melmevik.polyplus.client.network.http.responses.Party
import org.melmevik.polyplus.client.network.http.responses.PartyMember

/** Facepile of a party's members, or a generic users icon when there is no party. */
@Composable
private fun partyChipMembers(party: Party?) {
    if (party == null) {
        ThemedIcon("assets/polyplus/mainmenu/users-01.svg", OneConfigTheme.current.mutedText, 16.dp)
    } else {
        SocialGroupAvatar(
            party.members.map(PartyMember::player),
            size = ChipFace,
            outline = Color.Transparent,
            compact = true,
        )
    }
}

/** Invite picker for the party. */
@Composable
private fun partyChipInvite(party: Party) = InvitePicker(party)

@Composable
private fun ColumnScope.searchResultsContent(
    threads: List<SocialThread>,
    friends: List<SocialPerson>,
    activeId: Int?,
    state: SocialPageState,
    snapshot: SocialSnapshot,
) {
    // Headers appear only for non-empty sections, so an empty result list renders nothing.
    if (threads.isNotEmpty()) SectionHeader("Chats", Modifier.padding(start = Inset, top = 6.dp))

    // Each row's menu lambda is remembered so recomposition keeps the same instance until state,
    // snapshot or thread changes. The menu items themselves are built only when the lambda is
    // invoked.
    threads.forEach { t ->
        val menu = remember(state, snapshot, t) {
            { threadMenuItems(state, snapshot, t) }
        }
        // The open action reads nothing from the snapshot, so it is keyed only on state and
        // thread. Snapshot updates then leave the row's click handler unchanged.
        val open = remember(state, t) {
            { state.source.open(t) }
        }
        // A null activeId matches no thread, so no row is highlighted.
        ThreadRow(thread = t, active = activeId == t.id, menu = menu, onClick = open)
    }

    if (friends.isNotEmpty()) SectionHeader("Friends", Modifier.padding(start = Inset, top = 6.dp))
    friends.forEach { RosterRow(state, it) }
}
