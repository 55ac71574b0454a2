package org.melmevik.polyplus.client.party

/** What one peer's link looks like right now. */
data class VoiceLink(
    val rttMillis: Int,
    val lossPercent: Int,
    val quality: LinkQuality
)
