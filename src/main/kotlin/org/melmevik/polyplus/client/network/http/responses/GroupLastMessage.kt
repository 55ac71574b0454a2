package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The newest message of a conversation, as its summary shows it. */
@Serializable
data class GroupLastMessage(
    val content: String,
    val sender: String,
    @SerialName("sent_at") val sentAt: String,
)
