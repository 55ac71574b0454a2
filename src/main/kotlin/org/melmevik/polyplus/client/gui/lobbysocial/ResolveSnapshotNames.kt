/*
 * Collects every player referenced by the social lists and hands them to the name repository in
 * one call, so names can be looked up together.
 */
package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.runtime.State

import org.melmevik.polyplus.client.network.http.responses.BlockedPlayer
import org.melmevik.polyplus.client.network.http.responses.Friend
import org.melmevik.polyplus.client.network.http.responses.FriendRequest
import org.melmevik.polyplus.client.network.http.responses.GroupSummary
import org.melmevik.polyplus.client.network.http.responses.SessionInvite
import org.melmevik.polyplus.client.social.PlayerNamesRepository

internal suspend fun resolveSnapshotNames(
    friends: State<List<Friend>>,
    incoming: State<List<FriendRequest>>,
    outgoing: State<List<FriendRequest>>,
    blocked: State<List<BlockedPlayer>>,
    groups: State<List<GroupSummary>>,
    invites: State<List<SessionInvite>>,
) {
    // Each State is read once, when this runs, and the lists are joined in a fixed order; a player
    // in several lists is passed more than once, since nothing removes duplicates here.
    PlayerNamesRepository.resolve(
        friends.value.map { it.player } +
            incoming.value.map { it.player } +
            outgoing.value.map { it.player } +
            blocked.value.map { it.player } +
            groups.value.flatMap { it.members } +
            invites.value.map { it.sender },
    )
}
