package org.melmevik.polyplus.client.gui.lobbysocial

/** Which detail is shown: one thread's conversation, or a friend. */
sealed interface SocialDetail {
    /**
     * Plain classes, so two details compare by identity, not by their fields.
     */
    class Conversation(val chat: ChatConversation, val thread: SocialThread) : SocialDetail
    class Friend(val person: SocialPerson) : SocialDetail
}
