/*
 * Removes a player from a group on the server and updates the locally paged group list to match.
 * Only a successful call changes local state; a failure is logged and shown to the user as an
 * error.
 */
package org.melmevik.polyplus.client.social

import org.melmevik.polyplus.client.network.http.GroupsApi
import org.melmevik.polyplus.client.party.PartyRepository

internal suspend fun removeMemberAndNotify(groupId: Int, player: String) {
    val result = GroupsApi.removeMember(groupId, player)

    if (result.isSuccess) {
        // Removing yourself drops the whole group from the list instead of editing its members.
        if (PartyRepository.samePlayer(player, ChatIdentity.selfId())) {
            GroupsRepository.groupsPaging.removeIf { it.id == groupId }
        } else {
            GroupsRepository.groupsPaging.update { list ->
                list.map { summary ->
                    if (summary.id != groupId) summary else {
                        summary.copy(members = summary.members.filterNot { PartyRepository.samePlayer(it, player) })
                    }
                }
            }
        }
    }

    result.exceptionOrNull()?.let { e ->
        GroupsRepository.LOGGER.error("Failed to remove $player from group $groupId", e)
        SocialErrors.emit("Couldn't remove member", e)
    }
}
