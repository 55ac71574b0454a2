/*
 * Describes a chat thread that the panel reads lines from during composition and sends typed text
 * into.
 */
package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.runtime.Composable

/** A conversation the chat panel can show and write to. */
interface ChatConversation {
    val id: Int
    val title: String

    @Composable
    fun lines(): List<ChatLine>
    fun send(text: String)
}
