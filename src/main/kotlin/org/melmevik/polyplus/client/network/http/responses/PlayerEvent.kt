/*
 * Holds an event decoded from JSON, reading starts_at and ends_at into Instant through
 * ApiInstantSerializer.
 */
package org.melmevik.polyplus.client.network.http.responses

import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing slots or slug keys decode to an empty list and null.
 */
@Serializable
data class PlayerEvent(
    val id: Int,
    val name: String,
    @SerialName("starts_at")
    @Serializable(with = ApiInstantSerializer::class)
    val startsAt: Instant,
    @SerialName("ends_at")
    @Serializable(with = ApiInstantSerializer::class)
    val endsAt: Instant,
    val slots: List<EventSlot> = emptyList(),
    val slug: String? = null
)
