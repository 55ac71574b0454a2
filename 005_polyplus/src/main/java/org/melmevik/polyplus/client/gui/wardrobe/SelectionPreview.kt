/*
 * Holds a player preview source, a head-cosmetic flag and a collection of ids together.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import org.melmevik.polyplus.client.gui.preview.PlayerPreviewSource

internal class SelectionPreview(
    val source: PlayerPreviewSource,
    val hasHeadCosmetic: Boolean,
    val ids: Collection<Int>,
)
