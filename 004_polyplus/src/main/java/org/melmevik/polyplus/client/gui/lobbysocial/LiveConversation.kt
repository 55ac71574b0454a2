/*
 * Turns a group's live messages into chat lines: lines collects the messages and the player-name
 * map as Compose state, marks the group read while it is shown, and keeps only the last five
 * messages. send posts the text to the group, then refreshes special-chat targets only when the
 * current special chat status points at this group.
 */
package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import org.melmevik.polyplus.client.gui.ConversationReadEffect
import org.melmevik.polyplus.client.social.ChatIdentity
import org.melmevik.polyplus.client.social.GroupsRepository
import org.melmevik.polyplus.client.social.PlayerNamesRepository
import org.melmevik.polyplus.client.social.SpecialChatRepository
import org.melmevik.polyplus.client.utils.ClientPlatform

/** a conversation backed by the live group messages. */
class LiveConversation(override val id: Int, override val title: String) : ChatConversation {
    @Composable
    override fun lines(): List<ChatLine> {
        val messages by GroupsRepository.messagesFlow(id).collectAsState()
        val names by PlayerNamesRepository.names.collectAsState()
        // marks the conversation read while it's shown.
        ConversationReadEffect(id, messages, visible = true)
        // reruns whenever the messages change.
        LaunchedEffect(messages) { }
        val self = ChatIdentity.localId()
        return messages.takeLast(5).map { message ->
            val fallback = if (message.sender == self) ClientPlatform.localPlayerName()
            else PlayerNamesRepository.nameOr(message.sender)
            // A name from the live map wins; without one, the local player's own name is used for
            // their messages, and nameOr for anyone else.
            ChatLine(names[message.sender] ?: fallback, message.content)
        }
    }

    override fun send(text: String) {
        GroupsRepository.sendMessage(id, text)
        SpecialChatRepository.status.value?.let { if (it.groupId == id) SpecialChatRepository.refreshTargets() }
    }
}
