package org.melmevik.polyplus.client.social

import io.ktor.client.request.url
import io.ktor.http.HttpMethod
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.network.http.GroupsApi
import org.melmevik.polyplus.client.network.http.SocialApi
import org.melmevik.polyplus.client.network.http.responses.GroupMessage
import org.melmevik.polyplus.client.network.websocket.ClientboundPacket
import org.melmevik.polyplus.client.network.http.responses.GroupSummary
import org.melmevik.polyplus.client.social.ChatIdentity.applyActAs

/**
 * The player's conversations: direct messages paged from the Gala social bridge, and the group rooms
 * the backend holds (GroupsApi), merged in by [syncPublicRooms].
 */
object GroupsRepository {
    internal val LOGGER = LogManager.getLogger("PolyPlus/Groups")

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

    /** Listens for the conversations' messages the websocket tells of. */
    fun earlyInitialize() {
        GroupsRepositoryEarlyInitializeEventHandler().register()
    }

    internal fun onMessageReceived(packet: ClientboundPacket.GroupMessageReceived) =
        updateMessages(packet.groupId) { list -> (list.filter { it.id != packet.message.id } + packet.message).sortedBy { it.id } }

    internal fun onMessageEdited(packet: ClientboundPacket.GroupMessageEdited) =
        updateMessages(packet.groupId) { list -> list.map { if (it.id == packet.message.id) packet.message else it } }

    internal fun onMessageDeleted(packet: ClientboundPacket.GroupMessageDeleted) =
        updateMessages(packet.groupId) { list -> list.filter { it.id != packet.messageId } }

    private fun updateMessages(groupId: Int, change: (List<GroupMessage>) -> List<GroupMessage>) =
        (messagesFlow(groupId) as MutableStateFlow).update(change)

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
        val reached = messageId ?: GalaSocialBridge.messages(groupId).getOrNull()
            ?.filter { runCatching { !Instant.parse(it.sentAt).isAfter(notAfter) }.getOrDefault(false) }
            ?.maxByOrNull { it.id }?.id
        if (reached != null) {
            val mark = readThrough.merge(groupId, reached) { a, b -> maxOf(a, b) }!!
            // Read through the newest loaded message: the conversation is no longer unread.
            if (mark >= (newestMessage(groupId)?.id ?: 0L)) {
                groupsPaging.update { list -> list.map { if (it.id == groupId && it.unread) it.copy(unread = false) else it } }
            }
        }
        onResult(reached)
    }

    /** Per conversation, the newest message id read (or there when the conversation was first seen). */
    private val readThrough = ConcurrentHashMap<Int, Long>()

    /**
     * Sets each of the conversations' unread flag: a message newer than its read mark came in. A
     * conversation seen for the first time counts as read up to its newest message; one whose
     * messages can't be read keeps its flag.
     */
    fun loadUnreads(groupIds: List<Int>): Job = PolyPlusClient.SCOPE.launch(Dispatchers.IO) {
        val unread = groupIds.mapNotNull { id ->
            val newest = GalaSocialBridge.messages(id).getOrNull()?.maxOfOrNull { it.id } ?: return@mapNotNull null
            id to (newest > readThrough.getOrPut(id) { newest })
        }.toMap()
        groupsPaging.update { list -> list.map { g -> unread[g.id]?.takeIf { it != g.unread }?.let { g.copy(unread = it) } ?: g } }
    }

    /** The ids of the backend's rooms in the list, so that a room the backend no longer lists can leave it. */
    private val roomIds = ConcurrentHashMap.newKeySet<Int>()

    /**
     * Merges the backend's rooms (the groups the player is in and those open to everyone) into the
     * conversations: a listed room's server copy replaces it (keeping its unread flag), a new room
     * joins the end, and a room the backend no longer lists (the player left or was removed) leaves.
     * A failed read keeps the list as it is.
     */
    fun syncPublicRooms(): Job = PolyPlusClient.SCOPE.launch(Dispatchers.IO) {
        GroupsApi.rooms().onSuccess { rooms ->
            val byId = rooms.associateBy { it.id }
            val gone = roomIds.filter { it !in byId }.toSet()
            roomIds.removeAll(gone)
            roomIds.addAll(byId.keys)
            groupsPaging.update { list ->
                val kept = list.filter { it.id !in gone }.map { g -> byId[g.id]?.copy(unread = g.unread) ?: g }
                kept + rooms.filter { room -> kept.none { it.id == room.id } }
            }
        }.onFailure { LOGGER.debug("Could not read the group rooms: {}", it.message) }
    }

    /** Makes the group [name] of the player and [members]; once made it leads the list, and [onResult] gets it. */
    fun createGroup(name: String, members: List<String>, onResult: (Result<GroupSummary>) -> Unit): Job = PolyPlusClient.SCOPE.launch(Dispatchers.IO) {
        val result = GroupsApi.createGroup(name, members)
        result.onSuccess { group ->
            roomIds.add(group.id)
            groupsPaging.putFirst(group)
        }.onFailure {
            LOGGER.error("Failed to create group {}", name, it)
            SocialErrors.emit("Couldn't create group", it)
        }
        onResult(result)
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
