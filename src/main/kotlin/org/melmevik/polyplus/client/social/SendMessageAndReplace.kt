/*
 * Shows a sent message at once as a local pending copy, then swaps it for the server's confirmed
 * message, or removes it if sending fails. The copy and the confirmed message have different ids,
 * so the copy is removed explicitly in both outcomes.
 */
package org.melmevik.polyplus.client.social

import java.time.Instant
import org.melmevik.polyplus.client.network.http.GroupsApi
import org.melmevik.polyplus.client.network.http.responses.GroupMessage

internal suspend fun sendMessageAndReplace(groupId: Int, content: String, idempotencyKey: String) {
    val self = ChatIdentity.selfId()
    // Temporary id for the local copy until the server confirms the message.
    val pendingId = 9223372036853775807L + GroupsRepository.pendingIdCounter.getAndIncrement()
    val pending = GroupMessage(
        id = pendingId,
        sender = self,
        content = content,
        sentAt = Instant.now().toString(),
    )
    GroupsRepository.appendOrReplace(groupId, pending)

    val result = GroupsApi.sendMessage(groupId, content, idempotencyKey)

    result.onSuccess { confirmed ->
        GroupsRepository.removeMessage(groupId, pendingId)
        GroupsRepository.appendOrReplace(groupId, confirmed)
    }
    result.onFailure { e ->
        GroupsRepository.LOGGER.error("Failed to send message to group $groupId", e)
        SocialErrors.emit("Couldn't send message", e)
        GroupsRepository.removeMessage(groupId, pendingId)
    }
}
