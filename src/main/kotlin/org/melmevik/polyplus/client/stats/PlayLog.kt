/*
 * Serializable record mapping string keys to play spots, plus a Long-to-Long day map.
 */
package org.melmevik.polyplus.client.stats

import kotlinx.serialization.Serializable

/**
 * Empty-map defaults let decoding succeed when either field is absent.
 */
@Serializable
data class PlayLog(
    val spots: Map<String, PlaySpot> = mapOf(),
    val days: Map<Long, Long> = mapOf(),
)
