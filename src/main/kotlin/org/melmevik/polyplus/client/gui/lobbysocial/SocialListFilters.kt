/*
 * Supports the lobby social lists by cycling the reply filter, remembering list state, filtering
 * friends, grouping them into roster sections and enabling paging only when no search query is
 * typed. FollowSocialChanges reacts to snapshot changes: it keeps every id that has appeared in a
 * request, opens a direct chat when one of them newly becomes a friend, and clears the selection
 * and closes the chat link when the acting identity changes.
 */
package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import org.melmevik.polyplus.client.social.SpecialChatResponses

/**
 * Cycles Awaiting to Responded to All, then back to Awaiting.
 */
internal fun nextReplyFilter(filter: SpecialChatResponses.Filter): SpecialChatResponses.Filter = when (filter) {
    SpecialChatResponses.Filter.Awaiting -> SpecialChatResponses.Filter.Responded
    SpecialChatResponses.Filter.Responded -> SpecialChatResponses.Filter.All
    SpecialChatResponses.Filter.All -> SpecialChatResponses.Filter.Awaiting
}

@Composable
fun rememberSocialListState(
    source: SocialSource,
    snapshot: SocialSnapshot,
    hideParty: Boolean = false,
): SocialListState {
    val list = remember { SocialListState(hideParty) }
    // Reruns whenever the filter or the threads change, and skips the scan while the filter is
    // All.
    LaunchedEffect(list.replies, snapshot.threads) {
        if (list.replies != SpecialChatResponses.Filter.All) {
            source.scanReplies()
        }
    }
    return list
}

/**
 * With FriendFilter.Online, offline friends are dropped; with any other filter, only state.matches
 * decides.
 */
fun visibleFriends(state: SocialPageState, snapshot: SocialSnapshot, filter: FriendFilter): List<SocialPerson> =
    snapshot.friends.filter { state.matches(it) && (filter != FriendFilter.Online || it.online) }

/**
 * Returns null while a query is typed, so search results are not paged.
 */
fun SocialPageState.paging(snapshot: SocialSnapshot, fill: Boolean, vararg lists: SocialList): ListPaging? =
    if (query.isBlank()) listPaging(source, snapshot, fill, *lists) else null

/**
 * Empty sections are dropped; for example, with no offline friends only two pairs remain.
 */
fun rosterSections(people: List<SocialPerson>): List<Pair<String, List<SocialPerson>>> =
    listOf(
        "Playing" to people.filter { it.online && it.activity != null },
        "Online" to people.filter { it.online && it.activity == null },
        "Offline" to people.filter { !it.online },
    ).filter { it.second.isNotEmpty() }

@Composable
fun FollowSocialChanges(state: SocialPageState, snapshot: SocialSnapshot) {
    val friendIds = remember(snapshot.friends) { snapshot.friends.mapTo(HashSet()) { it.id } }
    // Null marks the first run, so the initial friend list opens no chat.
    var knownFriends by remember { mutableStateOf<Set<String>?>(null) }
    var requestPeople by remember { mutableStateOf<Set<String>>(emptySet()) }
    LaunchedEffect(snapshot.requests) {
        // This set only grows, so an id stays after its request is accepted and still matches
        // below.
        requestPeople = requestPeople + snapshot.requests.map { it.person.id }
    }
    // Opens a direct chat with the first new friend who had sent a request.
    LaunchedEffect(friendIds) {
        val known = knownFriends
        if (known != null) {
            (friendIds - known).firstOrNull { it in requestPeople }?.let(state.source::openDirect)
        }
        knownFriends = friendIds
    }
    // Starts at the current actAs, so the first run of the effect below changes nothing.
    var identity by remember { mutableStateOf(snapshot.actAs) }
    LaunchedEffect(snapshot.actAs) {
        if (identity != snapshot.actAs) {
            identity = snapshot.actAs
            state.selected = null
            SocialChatLink.close()
        }
    }
}
