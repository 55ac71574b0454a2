package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The active conversation is never cached here: [conversation] resolves [SocialChatLink.active] to its
 * thread in the given snapshot on every call.
 */
class SocialPageState(val source: SocialSource) {
    var selected by mutableStateOf<String?>(null)
    /**
     * Backed by the shared companion slot, so every page instance reads and replaces the same
     * dialog.
     */
    var dialog: SocialDialog?
        get() = openDialog
        set(value) {
            openDialog = value
        }
    var query by mutableStateOf("")

    fun toggle(person: SocialPerson) {
        // Toggling the person who is already selected clears the selection; anyone else replaces
        // it.
        selected = person.id.takeUnless { it == selected }
    }

    /**
     * A blank query matches everyone; otherwise the trimmed query must appear in the name,
     * ignoring case.
     */
    fun matches(person: SocialPerson): Boolean = query.isBlank() || person.name.contains(query.trim(), ignoreCase = true)

    fun conversation(snapshot: SocialSnapshot): SocialDetail.Conversation? {
        val active = SocialChatLink.active ?: return null
        val thread = snapshot.allThreads.firstOrNull { it.id == active.id } ?: return null
        return SocialDetail.Conversation(active, thread)
    }

    fun friend(snapshot: SocialSnapshot): SocialDetail.Friend? =
        snapshot.find(selected)?.let { SocialDetail.Friend(it) }

    /**
     * A selected friend takes precedence over the active conversation.
     */
    fun detail(snapshot: SocialSnapshot): SocialDetail? =
        friend(snapshot) ?: conversation(snapshot)

    companion object {
        /** Open dialog lives here, not as page state, so it outlives any single page instance. Only one open at a time. */
        private var openDialog by mutableStateOf<SocialDialog?>(null)

        val dialogOpen: Boolean get() = openDialog != null

        fun closeDialog() {
            openDialog = null
        }
    }
}
