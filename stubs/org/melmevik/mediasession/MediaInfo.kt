// Stand-in for the maker's system media session library (org.melmevik.mediasession, not served): what the
// system reports of the track playing, sampled at [sampledAtMs].
package org.melmevik.mediasession

data class MediaInfo(
    val title: String,
    val artist: String,
    /** Identifier of the player that reported the track. */
    val player: String,
    val playing: Boolean,
    val positionMs: Long,
    val lengthMs: Long,
    val sampledAtMs: Long,
    val canPrevious: Boolean,
    val canNext: Boolean,
    val canToggle: Boolean,
)
