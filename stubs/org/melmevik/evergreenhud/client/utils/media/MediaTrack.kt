// Stand-in for EvergreenHUD's now-playing track (another mod, not served): the fields the pause
// screen's media widget reads.
package org.melmevik.evergreenhud.client.utils.media

data class MediaTrack(
    val title: String,
    val artist: String,
    /** The player application that reports the track. */
    val player: String,
    val playing: Boolean,
    val positionMs: Long,
    val lengthMs: Long,
    /** When [positionMs] was read, in System.currentTimeMillis() time. */
    val sampledAtMs: Long,
    val canPrevious: Boolean,
    val canNext: Boolean,
    val canToggle: Boolean,
)
