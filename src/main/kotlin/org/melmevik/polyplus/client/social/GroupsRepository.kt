package org.melmevik.polyplus.client.social

import io.ktor.client.request.url
import io.ktor.http.HttpMethod
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.network.http.SocialApi
import org.melmevik.polyplus.client.network.http.responses.GroupMessage
import org.melmevik.polyplus.client.network.http.responses.GroupSummary
import org.melmevik.polyplus.client.social.ChatIdentity.applyActAs

/** The player's conversations (direct messages and groups), paged from the Gala social bridge. */
object GroupsRepository {
    val groupsPaging = PagedList(label = "conversations", keyOf = GroupSummary::id, fetch = { cursor -> GalaSocialBridge.groupsPage(cursor) })

    val groups = groupsPaging.items

    /** Pulls the newest conversations into the list. */
    fun refreshGroups() = groupsPaging.syncHead()

    /** Drops every conversation (as when the player acts as another account) and loads them afresh. */
    fun reset() {
        groupsPaging.clear()
        groupsPaging.refresh()
    }

    /**
     * Turns the Special Chat conversation [groupId] into a normal one (the target's "Convert to Normal
     * Chat"); then the conversations and the Special Chat status are loaded afresh.
     */
    fun claimSpecialChatGroup(groupId: Int): Job = PolyPlusClient.SCOPE.launch {
        runCatching {
            SocialApi.authorized {
                url("${PolyPlusConfig.apiUrl}/social/special-chat/$groupId/claim")
                method = HttpMethod.Post
                applyActAs()
            }
        }.onSuccess {
            refreshGroups()
            SpecialChatRepository.refreshTargets()
        }.onFailure { LogManager.getLogger().warn("Failed to convert Special Chat {}", groupId, it) }
    }

    private val messages = ConcurrentHashMap<Int, MutableStateFlow<List<GroupMessage>>>()

    /** The conversation's messages as last loaded ([loadMessages]), oldest first. */
    fun messagesFlow(groupId: Int): StateFlow<List<GroupMessage>> = messages.getOrPut(groupId) { MutableStateFlow(emptyList()) }

    /** The newest loaded message of the conversation, if any is loaded. */
    fun newestMessage(groupId: Int): GroupMessage? = messages[groupId]?.value?.maxByOrNull { it.id }

    /** Waits for the newest conversations. */
    suspend fun loadGroups() {
        refreshGroups().join()
    }

    /** Reads the conversation's messages; a failed read keeps what was loaded. */
    fun loadMessages(groupId: Int): Job = PolyPlusClient.SCOPE.launch(Dispatchers.IO) {
        GalaSocialBridge.messages(groupId)
            .onSuccess { list -> (messagesFlow(groupId) as MutableStateFlow).value = list.sortedBy { it.id } }
            .onFailure { LogManager.getLogger().warn("Failed to load the messages of conversation {}", groupId, it) }
    }

    /**
     * Marks the conversation read up to [messageId], or, when none is given, up to its newest message
     * sent no later than [notAfter]; hands [onResult] the message id reached, or null when there is
     * none. The Gala bridge keeps no read marks on its side, so reaching the message is the mark.
     */
    fun acknowledge(groupId: Int, messageId: Long?, notAfter: Instant, onResult: (Long?) -> Unit): Job = PolyPlusClient.SCOPE.launch(Dispatchers.IO) {
        onResult(messageId ?: GalaSocialBridge.messages(groupId).getOrNull()
            ?.filter { runCatching { !Instant.parse(it.sentAt).isAfter(notAfter) }.getOrDefault(false) }
            ?.maxByOrNull { it.id }?.id)
    }

    /** Sends [text] to the conversation; once it is sent, its messages are read afresh. */
    fun sendMessage(groupId: Int, text: String): Job = PolyPlusClient.SCOPE.launch(Dispatchers.IO) {
        GalaSocialBridge.sendMessage(groupId, text)
            .onSuccess { loadMessages(groupId) }
            .onFailure { LogManager.getLogger().warn("Failed to send to conversation {}", groupId, it) }
    }

    /** Opens (or makes) the direct conversation with [player] and hands it to [onResult]. */
    fun openDirectMessage(player: String, onResult: (Result<GroupSummary>) -> Unit): Job = PolyPlusClient.SCOPE.launch(Dispatchers.IO) {
        val result = GalaSocialBridge.openDirectMessage(player)
        if (result.isSuccess) refreshGroups()
        onResult(result)
    }
}
