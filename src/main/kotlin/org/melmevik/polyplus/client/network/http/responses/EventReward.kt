/*
 * Holds one event reward decoded from JSON, mapping snake_case keys to these fields; every field
 * has a default, so a reward with missing keys still decodes.
 */
package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When type is absent it becomes RewardType.Unknown, and every other absent field stays null.
 */
@Serializable
data class EventReward(
    val type: RewardType = RewardType.Unknown,
    @SerialName("cosmetic_id") val cosmeticId: Int? = null,
    val name: String? = null,
    val message: String? = null,
    @SerialName("preview_url") val previewUrl: String? = null,
    @SerialName("percent_off") val percentOff: Int? = null,
    @SerialName("amount_off_minor") val amountOffMinor: Long? = null,
    val currency: String? = null,
    @SerialName("valid_days") val validDays: Int? = null
)
