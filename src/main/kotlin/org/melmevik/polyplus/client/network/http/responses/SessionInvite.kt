package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** An invite into a hosted world session. */
@Serializable
data class SessionInvite(
    val id: Int,
    @SerialName("session_id") val sessionId: String,
    /** The id of the player who sent the invite (the session's host). */
    val sender: String = "",
    val status: String = "pending",
    /** The host's game version and mod loader, as the session was created with (the invite row's build label). */
    @SerialName("minecraft_version") val minecraftVersion: String? = null,
    val loader: String? = null,
)
