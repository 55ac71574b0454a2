/*
 * A shared emote response with the emote id, the players list, an EmoteAnchor and a start time,
 * read from snake_case JSON keys.
 */
package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SharedEmote(
    @SerialName("emote_id") val emoteId: Int,
    val players: List<String>,
    val anchor: EmoteAnchor,
    @SerialName("start_time") val startTime: Long,
)
