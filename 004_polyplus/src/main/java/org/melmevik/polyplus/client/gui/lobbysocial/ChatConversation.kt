/*
 * Describes a titled chat whose recent lines are read during composition and which accepts sent
 * text.
 */
package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.runtime.Composable

interface ChatConversation {
    val id: Int
    val title: String

    /** the latest lines, recomputed live. */
    @Composable
    fun lines(): List<ChatLine>

    fun send(text: String)
}
