package org.melmevik.polyplus.client.gui.gamesocial

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.EmptyState
import org.melmevik.oneconfig.api.ui.v1.components.TabItem
import org.melmevik.oneconfig.api.ui.v1.components.TabRow
import org.melmevik.oneconfig.api.ui.v1.components.TabStyle
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.polyplus.client.gui.lobbysocial.FriendFilter
import org.melmevik.polyplus.client.gui.lobbysocial.ScrollFade
import org.melmevik.polyplus.client.gui.lobbysocial.SocialChatLink
import org.melmevik.polyplus.client.gui.lobbysocial.SocialDialog
import org.melmevik.polyplus.client.gui.lobbysocial.SocialListState
import org.melmevik.polyplus.client.gui.lobbysocial.SocialPageState
import org.melmevik.polyplus.client.gui.lobbysocial.SocialSnapshot
import org.melmevik.polyplus.client.gui.lobbysocial.visibleFriends

/**
 * Segmented tab row of the left pane. Each tab carries a badge with its count of incoming
 * requests, unread special threads or unread chats, when that count is above zero.
 */
@Composable
internal fun Tabs(
    list: SocialListState,
    snapshot: SocialSnapshot,
    tab: LeftTab,
    modifier: Modifier,
    onSelect: (LeftTab) -> Unit,
) {
    // Tab order follows the declaration order of LeftTab.
    val tabs = LeftTab.entries
        // The Special tab is only offered when the snapshot has a special target.
        .filter { it != LeftTab.Special || snapshot.specialTarget }
        .map { t ->
            val count = when (t) {
                // Only incoming requests count; outgoing ones never raise the badge.
                LeftTab.Friends -> snapshot.requests.count { it.incoming }
                LeftTab.Special -> snapshot.threads.count { it.special && it.unread }
                LeftTab.Chats -> list.unread(snapshot)
                // Groups has no counter, so its badge is always absent.
                LeftTab.Groups -> 0
            }
            // A zero count gives a null badge, so no "0" is shown. Three incoming requests give
            // the badge "3".
            TabItem(t, t.label, badge = if (count > 0) "$count" else null)
        }
    TabRow(
        tabs = tabs,
        selected = tab,
        onSelect = onSelect,
        style = TabStyle.Segmented,
        size = ControlSize.Large,
        stretch = true,
        modifier = modifier.fillMaxWidth(),
    )
}

/** Primary "Add friend" button that opens the add-friend dialog. */
@Composable
internal fun AddFriendButton(state: SocialPageState, modifier: Modifier = Modifier) {
    TextButton(
        label = "Add friend",
        icon = "assets/polyplus/mainmenu/user-plus-01.svg",
        onClick = { state.dialog = SocialDialog.AddFriend },
        modifier = modifier,
        style = ControlStyle.Primary,
        size = ControlSize.Large,
        iconTintWithLabelColor = true,
    )
}

/** Matching chats and friends, or an empty state when nothing matches. */
@Composable
internal fun SearchResults(
    state: SocialPageState,
    list: SocialListState,
    snapshot: SocialSnapshot,
    filtered: Boolean,
    modifier: Modifier,
) {
    val threads = list.matching(snapshot, SocialChatLink.active?.id, filtered)
    // Uses FriendFilter.All whatever filter is selected elsewhere, so that filter does not narrow
    // the search results.
    val friends = visibleFriends(state, snapshot, FriendFilter.All)
    // The empty state shows only when both lists are empty. A match in either list renders the
    // results.
    if (threads.isEmpty() && friends.isEmpty()) {
        EmptyState("No friends or chats match that", modifier = modifier)
        return
    }
    // This is null when no chat link is active, and is passed on as is.
    val activeId = SocialChatLink.active?.id
    ScrollFade(modifier, 2.dp) {
        searchResultsContent(threads, friends, activeId, state, snapshot)
    }
}
