/*
 * Decodes a party with kotlinx.serialization, mapping snake_case keys and defaulting missing
 * fields, and looks up members by player name.
 */
package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Party(
    val id: String,
    val leader: String,
    @SerialName("created_at")
    val createdAt: String? = null,
    val settings: PartySettings = PartySettings(),
    @SerialName("chat_group_id")
    val chatGroupId: Int? = null,
    val voice: PartyVoiceInfo = PartyVoiceInfo(),
    val members: List<PartyMember> = emptyList(),
) {
    /**
     * Matching ignores case, the first match in list order wins, and null comes back if none
     * match.
     */
    fun member(player: String): PartyMember? = members.firstOrNull { it.player.equals(player, ignoreCase = true) }
}
