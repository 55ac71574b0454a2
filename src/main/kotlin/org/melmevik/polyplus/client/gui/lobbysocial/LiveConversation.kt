/*
 * Shows one chat group live: lines() observes its messages and player names, marks them read,
 * resolves names and reloads messages every two seconds while composed, then returns the last five
 * as named lines; send() posts to the group.
 */
package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import kotlinx.coroutines.delay
import org.melmevik.polyplus.client.gui.ConversationReadEffect
import org.melmevik.polyplus.client.social.ChatIdentity
import org.melmevik.polyplus.client.social.GroupsRepository
import org.melmevik.polyplus.client.social.PlayerNamesRepository
import org.melmevik.polyplus.client.social.SpecialChatRepository
import org.melmevik.polyplus.client.utils.ClientPlatform

internal class LiveConversation(override val id: Int, override val title: String) : ChatConversation {
    @Composable
    override fun lines(): List<ChatLine> {
        val messages by GroupsRepository.messagesFlow(id).collectAsState()
        val names by PlayerNamesRepository.names.collectAsState()

        ConversationReadEffect(id, messages, true)

        // This effect is keyed on the message list, so names are requested again whenever the
        // messages change.
        LaunchedEffect(messages) {
            PlayerNamesRepository.resolve(messages.map { it.sender })
        }

        // Poll for new messages every two seconds while the conversation is shown.
        LaunchedEffect(id) {
            // The loop ends only when the effect is cancelled, which happens when id changes or
            // lines() leaves composition.
            while (true) {
                GroupsRepository.loadMessages(id)
                delay(2_000)
            }
        }

        val local = ChatIdentity.localId()
        return messages.takeLast(5).map { message ->
            val own = message.sender == local
            val fallback = if (own) {
                ClientPlatform.localPlayerName()
            } else {
                PlayerNamesRepository.nameOr(message.sender)
            }
            // A name in the observed map wins; otherwise the fallback applies, which is the local
            // player name for own messages.
            val name = names[message.sender] ?: fallback
            ChatLine(name = name, text = message.content)
        }
    }

    override fun send(text: String) {
        GroupsRepository.sendMessage(id, text)
        // Targets refresh only when a special chat status exists and its groupId matches this
        // group.
        if (SpecialChatRepository.status.value?.groupId == id) SpecialChatRepository.refreshTargets()
    }
}
