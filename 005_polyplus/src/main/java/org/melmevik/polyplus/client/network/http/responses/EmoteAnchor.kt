package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.Serializable

/** Spatial anchor for an emote. */
@Serializable
data class EmoteAnchor(
    val x: Double,
    val y: Double,
    val z: Double,
    val yaw: Float,
)
