package org.melmevik.polyplus.client.gui.gamesocial

import org.melmevik.polyplus.client.gui.lobbysocial.ChatConversation

/** The chat page open in the Social window. */
internal sealed interface OpenChat {
    // The party room.
    object Party : OpenChat

    // A chat conversation, together with the identity it is opened as.
    class Chat(val conversation: ChatConversation, val identity: String) : OpenChat
}
