/*
 * Marks a group read up to a message and, on failure, retries later with a growing delay. Success
 * clears the failure count and retry time. Failure records them, drops the cached read position,
 * resyncs groups, then waits before resending.
 */
package org.melmevik.polyplus.client.social

import kotlinx.coroutines.delay
import org.melmevik.polyplus.client.network.http.GroupsApi
import org.melmevik.polyplus.client.network.http.responses.GroupMessage

internal suspend fun markReadAndRetry(groupId: Int, target: Long, onResult: (Boolean) -> Unit) {
    val result = GroupsApi.markRead(groupId, target)

    // Lift the in-flight mark only if it is still in place.
    GroupsRepository.readFence.replace(
        groupId,
        Long.MAX_VALUE,
        if (result.isSuccess) GroupsRepository.refreshTicket.get() else 0L
    )

    onResult(result.isSuccess)

    if (result.isSuccess) {
        GroupsRepository.markReadFailures.remove(groupId)
        GroupsRepository.markReadRetryAt.remove(groupId)
        return
    }

    val e = result.exceptionOrNull() ?: return
    GroupsRepository.LOGGER.error("Failed to mark group $groupId read up to $target", e)

    // Capped exponential backoff.
    val failures = GroupsRepository.markReadFailures.merge(groupId, 1, Int::plus) ?: 1
    // One failure waits 2000 ms and three wait 8000 ms; from six on, the shift stops at 5, giving
    // 64000 ms, which is capped at 60000.
    val backoff = minOf(2_000L shl minOf(failures - 1, 5), 60_000L)
    GroupsRepository.markReadRetryAt[groupId] = System.currentTimeMillis() + backoff
    GroupsRepository.readThrough.remove(groupId)
    GroupsRepository.syncGroups()
    delay(backoff)

    val latest = GroupsRepository.markReadPending.remove(groupId)
    val post: Long? =
        if (groupId in GroupsRepository.readingConversations) {
            (GroupsRepository.messagesByGroup[groupId]?.value
                ?.lastOrNull { !GroupsRepository.isPending(it.id) }?.id ?: target)
        } else null

    // Retries with the larger of a target queued during the wait and the newest confirmed message
    // in an open conversation; if neither exists, nothing is resent.
    listOfNotNull(latest, post).maxOrNull()?.let { GroupsRepository.markRead(groupId, it) }
}
