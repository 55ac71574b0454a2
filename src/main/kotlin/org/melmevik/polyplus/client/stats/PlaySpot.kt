/*
 * Serializable record for one named spot; numeric fields default to zero when absent from input.
 */
package org.melmevik.polyplus.client.stats

import kotlinx.serialization.Serializable

@Serializable
data class PlaySpot(
    val name: String,
    val server: Boolean,
    val millis: Long = 0,
    val sessions: Int = 0,
    val lastPlayed: Long = 0,
)
