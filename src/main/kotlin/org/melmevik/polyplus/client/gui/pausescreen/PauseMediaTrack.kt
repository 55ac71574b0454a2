package org.melmevik.polyplus.client.gui.pausescreen

import org.melmevik.compose.render.PolyBitmap

/** A media session's current track, as shown on the pause screen. */
data class PauseMediaTrack(
    val title: String,
    val artist: String,
    /** Identifier of the player that reported the track. */
    val player: String,
    val playing: Boolean,
    val positionMs: Long,
    val lengthMs: Long,
    /** When [positionMs] was read, on the same clock `nowMs` is measured in. */
    val sampledAtMs: Long,
    val canPrevious: Boolean,
    val canNext: Boolean,
    val canToggle: Boolean,
    /** Cover art, if any. */
    val art: PolyBitmap?,
    /** Accent colour of [art], if known. */
    val artAccent: Int?,
    /** Average colour of [art], if known. */
    val artAverage: Int?,
) {
    /**
     * The title without a leading "artist + separator" prefix, for players that put the artist
     * in front of the title. Falls back to [playerName] when the title is blank.
     */
    val displayTitle: String
        get() {
            val source = artist.trim()
            if (source.isNotEmpty()) {
                // Separators are tried in order, and the first one whose prefix matches with a
                // non-empty remainder wins.
                for (separator in TITLE_SEPARATORS) {
                    val prefix = source + separator
                    if (title.startsWith(prefix, ignoreCase = true)) {
                        val rest = title.substring(prefix.length).trim()
                        // A title that is only the prefix keeps trying the other separators, then
                        // falls back to the full title.
                        if (rest.isNotEmpty()) return rest
                    }
                }
            }
            return title.ifBlank {
                playerName
            }
        }

    /** Readable name of the player that reported the track. */
    val playerName: String
        get() = prettyPlayer(player)

    /**
     * Where the playhead is now: the last reading, advanced by how long ago it was taken while
     * it was still ticking, and clamped to the track's length.
     */
    fun positionAt(nowMs: Long): Long {
        // For example, positionMs 10000 sampled at 1000 and asked at 4000 while playing gives
        // 13000. A now earlier than the sample adds nothing.
        val advanced = if (playing) (nowMs - sampledAtMs).coerceAtLeast(0L) else 0L
        val position = positionMs + advanced
        // A length of zero or less leaves the position unclamped.
        return if (lengthMs > 0) position.coerceAtMost(lengthMs) else position
    }
}
