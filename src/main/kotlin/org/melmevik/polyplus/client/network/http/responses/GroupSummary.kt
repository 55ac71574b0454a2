package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A conversation in the social lists. */
@Serializable
data class GroupSummary(
    val id: Int,
    val kind: GroupKind,
    val name: String? = null,
    val members: List<String>,
    @SerialName("last_message") val lastMessage: GroupLastMessage? = null,
    val everyone: Boolean = false,
    val mute: Boolean = false,
    /** A Special Chat conversation: one member writes to a Special Chat target. */
    val special: Boolean = false,
    /** Messages came in that this account hasn't read. */
    val unread: Boolean = false,
)
