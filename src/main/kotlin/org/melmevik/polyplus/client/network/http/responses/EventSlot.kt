/*
 * Holds one event slot decoded from an API response, with its open and close times read by a
 * custom Instant serializer; missing status, reward, grant or requirements fall back to defaults.
 */
package org.melmevik.polyplus.client.network.http.responses

import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A slot with an empty requirements list counts as met, since all() over no items is true.
 */
@Serializable
data class EventSlot(
    val slot: String,
    @SerialName("opens_at") @Serializable(with = ApiInstantSerializer::class) val opensAt: Instant,
    @SerialName("closes_at") @Serializable(with = ApiInstantSerializer::class) val closesAt: Instant,
    @Serializable(with = SlotStatus.Serializer::class) val status: SlotStatus = SlotStatus.Unknown,
    val reward: EventReward? = null,
    val granted: EventGrant? = null,
    val requirements: List<RequirementProgress> = emptyList(),
) {
    /** Whether every requirement of the slot is met. */
    val requirementsMet: Boolean get() = requirements.all { it.met }
}
