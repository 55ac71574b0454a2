package org.melmevik.polyplus.client.social

import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import org.melmevik.polyplus.client.network.http.GroupsApi

/**
 * Fetches the newest non-pending message sent no later than [notAfter] and marks it read.
 * Reports the acknowledged message id, or null when there is no such message or marking it read failed.
 */
internal suspend fun CoroutineScope.acknowledgeLatest(groupId: Int, onResult: (Long?) -> Unit, notAfter: Instant) {
    val maybeLatest = GroupsApi.messages(groupId).getOrNull()
        ?.filter {
            // A sentAt that fails to parse excludes that message instead of failing the lookup;
            // pending ids are also skipped.
            !GroupsRepository.isPending(it.id) && runCatching { !Instant.parse(it.sentAt).isAfter(notAfter) }.getOrDefault(false)
        }
        ?.maxByOrNull { it.id }
    if (maybeLatest == null) {
        onResult(null)
        return
    }

    GroupsRepository.markRead(groupId, maybeLatest.id) { acknowledged ->
        onResult(maybeLatest.id.takeIf { acknowledged })
    }
}
