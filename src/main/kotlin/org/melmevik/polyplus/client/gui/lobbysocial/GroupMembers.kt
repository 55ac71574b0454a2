package org.melmevik.polyplus.client.gui.lobbysocial

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.social.GroupsRepository
import org.melmevik.polyplus.client.social.addMemberToGroup
import org.melmevik.polyplus.client.social.removeMemberAndNotify

// A group's member changes, which the social page's invite dialog and thread menu call on
// GroupsRepository. They stand here, beside those callers, because their bodies (003's
// addMemberToGroup and removeMemberAndNotify) judge players with the party's samePlayer.

/** Adds [player] to the group; its members change once the backend took them. */
fun GroupsRepository.addMember(groupId: Int, player: String): Job = PolyPlusClient.SCOPE.launch { addMemberToGroup(groupId, player) }

/** Removes [player] from the group; removing oneself leaves it, and it leaves the list. */
fun GroupsRepository.removeMember(groupId: Int, player: String): Job = PolyPlusClient.SCOPE.launch { removeMemberAndNotify(groupId, player) }
