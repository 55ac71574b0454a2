package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One message of a conversation. */
@Serializable
data class GroupMessage(
    val id: Long,
    val sender: String,
    val content: String,
    @SerialName("sent_at") val sentAt: String,
    /** The world invite the message carries, if any (the chat shows it inline). */
    @SerialName("session_invite") val sessionInvite: SessionInvite? = null,
)
