/*
 * Holds one reward grant decoded from a JSON HTTP response, with snake_case keys mapped onto the
 * Kotlin property names.
 */
package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode to RewardType.Unknown, empty id lists or
 * null, and expiresAt stays an unparsed string.
 */
@Serializable
data class EventGrant(
    val type: RewardType = RewardType.Unknown,
    @SerialName("cosmetic_ids")
    val cosmeticIds: List<Int> = emptyList(),
    @SerialName("emote_ids")
    val emoteIds: List<Int> = emptyList(),
    val code: String? = null,
    @SerialName("expires_at")
    val expiresAt: String? = null,
    val name: String? = null,
    val message: String? = null,
    @SerialName("preview_url")
    val previewUrl: String? = null,
)
