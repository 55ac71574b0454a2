package org.melmevik.polyplus.client.gui.preview

/**
 * An emote asked for by the preview.
 *
 * @param play which play of this id, bumped on every replay request - lets the same emote
 * be started again even though its id hasn't changed.
 * @param still whether to freeze the pose a moment in rather than loop it.
 * @param channel which looping layer this belongs to; each channel keeps its own controller.
 */
data class PreviewEmote(
    val id: Int,
    val play: Int = 0,
    val still: Boolean = false,
    val channel: String = "",
)
