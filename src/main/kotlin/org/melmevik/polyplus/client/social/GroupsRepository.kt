package org.melmevik.polyplus.client.social

import io.ktor.client.request.url
import io.ktor.http.HttpMethod
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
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
 * the backend holds (GroupsApi, with their messages and read marks), merged in by [syncPublicRooms].
 */
object GroupsRepository {
    internal val LOGGER = LogManager.getLogger("PolyPlus/Groups")

    /**
     * The bridge keeps no read marks, so a conversation it lists keeps the unread flag [loadUnreads] gave it: a
     * load of unchanged conversations gives an equal list (the social page loads again on every change).
     */
    val groupsPaging: PagedList<GroupSummary, Int> = PagedList(label = "conversations", keyOf = GroupSummary::id, fetch = { cursor ->
        GalaSocialBridge.groupsPage(cursor).map { page ->
            val unread = groupsPaging.items.value.filter { it.unread }.mapTo(HashSet()) { it.id }
            page.copy(items = page.items.map { if (it.id in unread) it.copy(unread = true) else it })
        }
    })

    val groups = groupsPaging.items

    /** Pulls the newest conversations into the list, then merges the backend's rooms ([syncPublicRooms]). */
    fun refreshGroups(): Job = PolyPlusClient.SCOPE.launch { groupsPaging.syncHead().join(); syncPublicRooms().join() }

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

    internal val messagesByGroup = ConcurrentHashMap<Int, MutableStateFlow<List<GroupMessage>>>()

    /** The conversation's messages as last loaded ([loadMessages]), oldest first. */
    fun messagesFlow(groupId: Int): StateFlow<List<GroupMessage>> = messagesByGroup.getOrPut(groupId) { MutableStateFlow(emptyList()) }

    /** The ids of messages being sent (shown until the backend confirms them) count up from here, above the backend's. */
    private const val PENDING_IDS = 9223372036853775807L
    internal val pendingIdCounter = AtomicLong()

    fun isPending(messageId: Long): Boolean = messageId >= PENDING_IDS

    internal fun appendOrReplace(groupId: Int, message: GroupMessage) =
        updateMessages(groupId) { list -> (list.filter { it.id != message.id } + message).sortedBy { it.id } }

    internal fun removeMessage(groupId: Int, messageId: Long) = updateMessages(groupId) { list -> list.filter { it.id != messageId } }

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
    fun newestMessage(groupId: Int): GroupMessage? = messagesByGroup[groupId]?.value?.maxByOrNull { it.id }

    /** Waits for the newest conversations. */
    suspend fun loadGroups() {
        refreshGroups().join()
    }

    /** Reads the conversation's messages; a failed read keeps what was loaded. */
    fun loadMessages(groupId: Int): Job = PolyPlusClient.SCOPE.launch(Dispatchers.IO) {
        (if (groupId in roomIds) GroupsApi.messages(groupId) else GalaSocialBridge.messages(groupId))
            .onSuccess { list -> (messagesFlow(groupId) as MutableStateFlow).value = list.sortedBy { it.id } }
            .onFailure { LogManager.getLogger().warn("Failed to load the messages of conversation {}", groupId, it) }
    }

    /**
     * Marks the conversation read up to [messageId], or, when none is given, up to its newest message
     * sent no later than [notAfter]; hands [onResult] the message id reached, or null when there is
     * none (or a room's mark failed). A room's read mark is the backend's ([markRead]); the Gala
     * bridge keeps none on its side, so there reaching the message is the mark.
     */
    fun acknowledge(groupId: Int, messageId: Long?, notAfter: Instant, onResult: (Long?) -> Unit): Job = PolyPlusClient.SCOPE.launch(Dispatchers.IO) {
        if (groupId in roomIds) {
            val done = { reached: Long? -> reached?.let { readUpTo(groupId, it) }; onResult(reached) }
            if (messageId == null) acknowledgeLatest(groupId, done, notAfter)
            else markRead(groupId, messageId) { acknowledged -> done(messageId.takeIf { acknowledged }) }
            return@launch
        }
        val reached = messageId ?: GalaSocialBridge.messages(groupId).getOrNull()
            ?.filter { runCatching { !Instant.parse(it.sentAt).isAfter(notAfter) }.getOrDefault(false) }
            ?.maxByOrNull { it.id }?.id
        if (reached != null) readUpTo(groupId, reached)
        onResult(reached)
    }

    private fun readUpTo(groupId: Int, reached: Long) {
        val mark = readThrough.merge(groupId, reached) { a, b -> maxOf(a, b) }!!
        // Read through the newest loaded message: the conversation is no longer unread.
        if (mark >= (newestMessage(groupId)?.id ?: 0L)) {
            groupsPaging.update { list -> list.map { if (it.id == groupId && it.unread) it.copy(unread = false) else it } }
        }
    }

    /** Per conversation, the newest message id read (or there when the conversation was first seen). */
    internal val readThrough = ConcurrentHashMap<Int, Long>()

    /** Per room, Long.MAX_VALUE while its read mark is on its way, else the [refreshTicket] it was confirmed at (0: it failed). */
    internal val readFence = ConcurrentHashMap<Int, Long>()

    /** Counts the room syncs started; one started at a ticket no later than a room's confirmed mark may list it unread still. */
    internal val refreshTicket = AtomicLong()

    /** Per room, the read marks failed in a row, when the next may be sent, and the newest asked for meanwhile. */
    internal val markReadFailures = ConcurrentHashMap<Int, Int>()
    internal val markReadRetryAt = ConcurrentHashMap<Int, Long>()
    internal val markReadPending = ConcurrentHashMap<Int, Long>()

    /** The conversations on screen (ConversationReadEffect): a retried read mark reaches their newest message. */
    internal val readingConversations: MutableSet<Int> = ConcurrentHashMap.newKeySet()

    /**
     * Marks the room read up to [messageId] at the backend and tells [onResult] whether it was
     * recorded; a failed mark is retried after a growing wait (markReadAndRetry). While one waits,
     * the newest mark asked for goes with the retry instead, and [onResult] gets false.
     */
    fun markRead(groupId: Int, messageId: Long, onResult: (Boolean) -> Unit = {}) {
        if ((markReadRetryAt[groupId] ?: 0L) > System.currentTimeMillis()) {
            markReadPending.merge(groupId, messageId) { a, b -> maxOf(a, b) }
            return onResult(false)
        }
        readFence[groupId] = Long.MAX_VALUE
        PolyPlusClient.SCOPE.launch(Dispatchers.IO) { markReadAndRetry(groupId, messageId, onResult) }
    }

    /** Loads the newest conversations and the backend's rooms afresh. */
    fun syncGroups() {
        refreshGroups()
    }

    /**
     * Sets each of the conversations' unread flag: a message newer than its read mark came in. A
     * conversation seen for the first time counts as read up to its newest message; one whose
     * messages can't be read keeps its flag.
     */
    fun loadUnreads(groupIds: List<Int>): Job = PolyPlusClient.SCOPE.launch(Dispatchers.IO) {
        val unread = groupIds.filter { it !in roomIds }.mapNotNull { id ->
            val newest = GalaSocialBridge.messages(id).getOrNull()?.maxOfOrNull { it.id } ?: return@mapNotNull null
            id to (newest > readThrough.getOrPut(id) { newest })
        }.toMap()
        groupsPaging.update { list -> list.map { g -> unread[g.id]?.takeIf { it != g.unread }?.let { g.copy(unread = it) } ?: g } }
    }

    /** The ids of the backend's rooms in the list, so that a room the backend no longer lists can leave it. */
    private val roomIds = ConcurrentHashMap.newKeySet<Int>()

    /**
     * Merges the backend's rooms (the groups the player is in and those open to everyone) into the
     * conversations: a listed room's server copy replaces it, a new room joins the end, and a room
     * the backend no longer lists (the player left or was removed) leaves. A room whose read mark is
     * on its way, or was confirmed since this sync began, stays read. A failed read keeps the list
     * as it is.
     */
    fun syncPublicRooms(): Job = PolyPlusClient.SCOPE.launch(Dispatchers.IO) {
        val ticket = refreshTicket.incrementAndGet()
        GroupsApi.rooms().onSuccess { listed ->
            val rooms = listed.map { if (it.unread && (readFence[it.id] ?: 0L) >= ticket) it.copy(unread = false) else it }
            val byId = rooms.associateBy { it.id }
            val gone = roomIds.filter { it !in byId }.toSet()
            roomIds.removeAll(gone)
            roomIds.addAll(byId.keys)
            groupsPaging.update { list ->
                val kept = list.filter { it.id !in gone }.map { g -> byId[g.id] ?: g }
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

    /**
     * Sends [text] to the conversation; once it is sent, its messages are read afresh. A room's
     * message shows at once, as pending, until the backend confirms it (sendMessageAndReplace).
     */
    fun sendMessage(groupId: Int, text: String): Job = PolyPlusClient.SCOPE.launch(Dispatchers.IO) {
        if (groupId in roomIds) return@launch sendMessageAndReplace(groupId, text, UUID.randomUUID().toString())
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
