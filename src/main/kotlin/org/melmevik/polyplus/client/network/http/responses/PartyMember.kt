/*
 * Holds one party member's record in serializable form, with snake_case JSON keys mapped to these
 * properties through SerialName.
 */
package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only player is required; every other field has a default, so input that omits those keys still
 * decodes.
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
    @SerialName("soundboard_muted")
    val soundboardMuted: Boolean = false,
    val state: MemberState? = null
)
