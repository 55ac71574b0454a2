/*
 * Holds one discovered bonus decoded from a serialized response, mapping snake_case keys such as
 * bonus_id to properties.
 */
package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Payloads missing cosmetic_ids or discovered_at still decode, getting an empty list or null.
 */
@Serializable
data class DiscoveredBonus(
    @SerialName("bonus_id") val bonusId: Int,
    val name: String,
    @SerialName("cosmetic_ids") val cosmeticIds: List<Int> = emptyList(),
    @SerialName("discovered_at") val discoveredAt: String? = null,
)
