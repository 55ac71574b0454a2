/*
 * Carries a player's owned cosmetic groups, emotes, equipped values per body slot and optional
 * particle colour in serialized form.
 */
package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only owned, read from "cosmetics", is required; absent emotes, equipped or particle_color decode
 * as empty or null.
 */
@Serializable
data class PlayerCosmetics(
    @SerialName("cosmetics")
    val owned: List<CosmeticGroupResponse>,
    val emotes: List<EmoteDefinition> = emptyList(),
    val equipped: Map<BodySlot, Int> = emptyMap(),
    @SerialName("particle_color")
    val particleColor: Int? = null,
)
