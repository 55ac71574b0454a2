/*
 * Pairs a player preview source with whether a head cosmetic is present.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import org.melmevik.polyplus.client.gui.preview.PlayerPreviewSource

class SelectionPreview(
	val source: PlayerPreviewSource,
	val hasHeadCosmetic: Boolean,
)
