package org.melmevik.polyplus.client.social

import java.io.File
import java.time.Instant
import net.fabricmc.loader.api.FabricLoader
import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.network.http.responses.GroupLastMessage
import org.melmevik.polyplus.client.network.http.responses.GroupMessage
import org.melmevik.polyplus.client.network.http.responses.GroupSummary
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Conversations the user has removed from the sidebar. These are per-account, rather than global,
 * so hiding a chat on one account never changes another account's sidebar.
 *
 * Hiding records a cutoff instead of a simple yes or no: the newest message seen when the chat was
 * hidden. The chat stays hidden until something strictly newer is seen, at which point it
 * returns on its own.
 */
object HiddenConversations {
    private val LOGGER = LogManager.getLogger()

    @Serializable
    data class Cutoff(
        /** The newest message seen at the moment the conversation was hidden. */
        val messageId: Long? = null,
        /** Its timestamp. */
        val sentAt: String? = null,
        /** Local time the conversation left the sidebar. A fallback for when no timestamp above is usable. */
        val hiddenAt: Long = 0L,
    )

    @Serializable
    private class Stored(
        val hidden: Map<Int, Long> = emptyMap(),
        val accounts: Map<String, Map<Int, Cutoff>> = emptyMap(),
    )

    private val lock = Any()

    /** The pre-account format's timestamps. They have no identity to attach to, so they are held
     *  here and folded onto the first identity seen to need them. */
    @Volatile
    private var legacy: Map<Int, Long> = emptyMap()

    /**
     * This must stay below the legacy declaration. Properties initialise in order, so load() sets
     * legacy only after legacy's emptyMap() initialiser has run, and the init block's migrate()
     * then sees the loaded value.
     */
    private val _hidden = MutableStateFlow(load())
    val hidden: StateFlow<Map<String, Map<Int, Cutoff>>> = _hidden.asStateFlow()

    init {
        migrate(ChatIdentity.selfId())
    }

    fun hide(group: GroupSummary) {
        val identity = ChatIdentity.selfId()
        migrate(identity)
        val last = group.lastMessage
        // Only trust a loaded message that is the same one the group lists as its last.
        val newest = GroupsRepository.newestMessage(group.id)
            ?.takeIf { last == null || sameMessage(it, last) }
        val cutoff = Cutoff(
            messageId = newest?.id,
            sentAt = last?.sentAt ?: newest?.sentAt,
            hiddenAt = System.currentTimeMillis(),
        )
        edit(identity) { it + (group.id to cutoff) }

        // Acknowledge an unread group as well, never past the cutoff's time.
        if (!group.unread) return
        // If the cutoff has no parseable time, acknowledging is capped at the local hide time
        // instead.
        val acknowledgedAt = cutoff.sentAt?.let(::instantOf) ?: Instant.ofEpochMilli(cutoff.hiddenAt)
        GroupsRepository.acknowledge(group.id, newest?.id, notAfter = acknowledgedAt) { reachedAt ->
            // Acknowledging failed: undo the hide.
            if (reachedAt == null) edit(identity) { it - group.id }
            // Nothing loaded to anchor to: take the acknowledged message id as the cutoff.
            else if (newest == null) edit(identity) { entries ->
                val cut = entries[group.id]
                // A null cut means the chat was shown again before acknowledging finished. The
                // entry is not recreated.
                if (cut == null) entries else entries + (group.id to cut.copy(messageId = reachedAt))
            }
        }
    }

    fun show(groupId: Int) {
        val identity = ChatIdentity.selfId()
        // Checking first avoids a needless save when the chat was not hidden.
        if (_hidden.value[identity]?.containsKey(groupId) == true) edit(identity) { it - groupId }
    }

    fun isHidden(group: GroupSummary, hidden: Map<String, Map<Int, Cutoff>> = _hidden.value): Boolean {
        val cutoff = hidden[ChatIdentity.selfId()]?.get(group.id) ?: return false
        return !newer(group, cutoff)
    }

    /**
     * Brings back any hidden conversation that has a message newer than its cutoff.
     */
    fun reveal(groups: List<GroupSummary>) {
        val identity = ChatIdentity.selfId()
        migrate(identity)
        val current = _hidden.value[identity] ?: return
        val returning = groups.filter { group -> current[group.id]?.let { newer(group, it) } == true }
            .mapTo(HashSet()) { it.id }
        // All returning chats are removed in one edit, so the file is saved only once.
        if (returning.isNotEmpty()) edit(identity) { it - returning }
    }

    /**
     * Reveals a conversation when a message newer than its cutoff arrives.
     */
    internal fun messageArrived(groupId: Int, messageId: Long) {
        val identity = ChatIdentity.selfId()
        val cutoff = _hidden.value[identity]?.get(groupId) ?: return
        // A message that predates the cutoff has already been seen, whatever order it arrived in.
        if (cutoff.messageId == null || messageId > cutoff.messageId) edit(identity) { it - groupId }
    }

    private fun newer(group: GroupSummary, cutoff: Cutoff): Boolean {
        // A group with no last message, or an unparseable time, counts as not newer, so it stays
        // hidden.
        val last = group.lastMessage?.sentAt ?: return false
        val at = instantOf(last) ?: return false
        // Compare against the cutoff's message time where it parses, otherwise the hide time.
        cutoff.sentAt?.let(::instantOf)?.let { return at.isAfter(it) }
        return at.toEpochMilli() > cutoff.hiddenAt
    }

    /** Whether a loaded message is the one the group summary lists as its last. */
    private fun sameMessage(message: GroupMessage, last: GroupLastMessage): Boolean {
        val sentAt = instantOf(message.sentAt) ?: return false
        // Both times are parsed before comparing, so different text forms of one instant still
        // match. An unparseable loaded time never matches.
        return message.sender == last.sender && sentAt == last.sentAt?.let(::instantOf)
    }

    private fun instantOf(sentAt: String): Instant? = runCatching { Instant.parse(sentAt) }.getOrNull()

    /**
     * Takes over a cache from when the hidden set was global rather than per-account, so
     * conversations already removed stay removed.
     */
    private fun migrate(identity: String) {
        // A blank identity leaves legacy pending for a later call rather than claiming it.
        if (legacy.isEmpty() || identity.isBlank()) return
        // Swapping under the lock hands the legacy entries to exactly one caller. Any concurrent
        // caller gets an empty map and adds nothing.
        val moved = synchronized(lock) { legacy.also { legacy = emptyMap() } }
        // Entries already kept for this identity win over legacy ones with the same group id.
        if (moved.isNotEmpty()) edit(identity) { entries -> moved.mapValues { Cutoff(hiddenAt = it.value) } + entries }
    }

    private fun edit(identity: String, change: (Map<Int, Cutoff>) -> Map<Int, Cutoff>) {
        _hidden.update { accounts ->
            val entries = change(accounts[identity].orEmpty())
            // An account left with no hidden chats is dropped, not kept as an empty map.
            if (entries.isEmpty()) accounts - identity else accounts + (identity to entries)
        }
        save()
    }

    private fun save() {
        synchronized(lock) {
            try {
                file.parentFile?.mkdirs()
                // Unmigrated legacy entries are written back too, so they survive a restart until
                // some identity claims them.
                file.writeText(PolyPlusClient.JSON.encodeToString(Stored(legacy, _hidden.value)))
            } catch (t: Throwable) {
                LOGGER.warn("Could not save hidden conversations", t)
            }
        }
    }

    private fun load(): Map<String, Map<Int, Cutoff>> {
        val stored = try {
            file.takeIf { it.isFile }?.let { PolyPlusClient.JSON.decodeFromString<Stored>(it.readText()) }
        } catch (t: Throwable) {
            LOGGER.warn("Could not read hidden conversations", t)
            null
        } ?: return emptyMap()
        legacy = stored.hidden
        return stored.accounts
    }

    private val file get() = File(FabricLoader.getInstance().gameDir.toFile(), "polyplus/hidden_conversations.json")
}
