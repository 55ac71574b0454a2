/*
 * Adapts one group chat, picked by id, to ChatConversation. lines() collects the group's message
 * flow and the shared name map as Compose state, and marks the conversation read. Whenever the
 * messages change, it asks the name repository to resolve every distinct sender, then turns only
 * the last five messages into display lines. send posts through the groups repository and, if this
 * group is the active special chat, refreshes that chat's targets.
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

private class LiveConversation(override val id: Int, override val title: String) : ChatConversation {
    @Composable
    override fun lines(): List<ChatLine> {
        val messages by GroupsRepository.messagesFlow(id).collectAsState()
        val names by PlayerNamesRepository.names.collectAsState()
        ConversationReadEffect(id, messages, enabled = true)
        LaunchedEffect(messages) {
            PlayerNamesRepository.resolve(messages.map { it.sender }.distinct())
        }
        val localId = ChatIdentity.localId()
        // Only the last five messages.
        return messages.takeLast(5).map { m ->
            val fallback = if (m.sender == localId) ClientPlatform.localPlayerName()
                           else PlayerNamesRepository.nameOr(m.sender)
            // A name from the collected map wins. Until one arrives, the line shows the local
            // player's own name or the repository's nameOr fallback.
            ChatLine(names[m.sender] ?: fallback, m.content)
        }
    }

    override fun send(text: String) {
        GroupsRepository.sendMessage(id, text)
        // Refresh special-chat targets when sending to the active special chat.
        if (SpecialChatRepository.status.value?.groupId == id) {
            SpecialChatRepository.refreshTargets()
        }
    }
}
