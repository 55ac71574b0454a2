package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.Serializable

/** An emote the player owns, with where its bundle is. */
@Serializable
data class EmoteDefinition(
    val id: Int,
    val name: String,
    val hash: String = "",
    val url: String? = null,
)
