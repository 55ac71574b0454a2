package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.runtime.Composable

/**
 * A chat this GUI can show a snippet of and send to.
 */
interface ChatConversation {
    /**
     * LiveConversation passes this to GroupsRepository as the group to read and send to.
     */
    val id: Int
    val title: String

    /** The latest messages as display lines (with sender names resolved). */
    @Composable
    fun lines(): List<ChatLine>

    /** Send [text] to this conversation. */
    fun send(text: String)
}
