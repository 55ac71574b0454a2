/*
 * Serializable request body holding one required content string for a global chat message.
 */
package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.Serializable

@Serializable
data class SendGlobalChatMessageRequest(
    val content: String,
)
