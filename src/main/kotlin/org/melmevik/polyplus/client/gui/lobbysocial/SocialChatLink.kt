package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** The active chat conversation, or null when none is open. */
internal object SocialChatLink {
    /**
     * Compose state, so composables reading it recompose on open and close; only this object
     * writes it.
     */
    var active by mutableStateOf<ChatConversation?>(null)
        private set

    fun open(conversation: ChatConversation) {
        active = conversation
    }

    fun close() {
        active = null
    }
}
