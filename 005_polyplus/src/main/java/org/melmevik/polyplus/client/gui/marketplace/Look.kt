package org.melmevik.polyplus.client.gui.marketplace

import org.melmevik.polyplus.client.gui.preview.PlayerPreviewSource

/**
 * A pose to show: the preview source to play, how far it reaches to each side, and the ids it
 * covers.
 */
internal class Look(
    val source: PlayerPreviewSource,
    val reach: SideReach,
    val ids: Collection<Int>,
)
