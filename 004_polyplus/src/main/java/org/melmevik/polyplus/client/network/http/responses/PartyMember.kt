/*
 * Holds one party member decoded from an HTTP response body, mapping snake_case JSON keys to
 * camelCase properties.
 */
package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only player must be present; any other missing field falls back to its default of null or false.
 */
@Serializable
data class PartyMember(
    val player: String,
    @SerialName("joined_at")
    val joinedAt: String? = null,
    val online: Boolean = false,
    @SerialName("eos_product_user_id")
    val eosProductUserId: String? = null,
    @SerialName("voice_hard_muted")
    val voiceHardMuted: Boolean = false,
    val state: MemberState? = null,
)
