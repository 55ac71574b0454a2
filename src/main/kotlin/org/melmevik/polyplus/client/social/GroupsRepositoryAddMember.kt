/*
 * Adds a player to a group through the groups API; on success appends them to that group's cached
 * members, and on failure logs and emits a social error.
 */
package org.melmevik.polyplus.client.social

import kotlinx.coroutines.CoroutineScope
import org.melmevik.polyplus.client.network.http.GroupsApi
import org.melmevik.polyplus.client.party.PartyRepository

internal suspend fun CoroutineScope.addMemberToGroup(groupId: Int, player: String) {
    GroupsApi.addMember(groupId, player)
        .onSuccess {
            GroupsRepository.groupsPaging.update { groups ->
                groups.map { group ->
                    if (group.id != groupId) return@map group

                    // Appending only when no existing member matches by samePlayer keeps a
                    // repeated add from duplicating the entry.
                    if (group.members.none { PartyRepository.samePlayer(it, player) }) {
                        group.copy(members = group.members + player)
                    } else {
                        group
                    }
                }
            }
        }
        .onFailure {
            GroupsRepository.LOGGER.error("Failed to add $player to group $groupId", it)
            SocialErrors.emit("Couldn't add member", it)
        }
}
