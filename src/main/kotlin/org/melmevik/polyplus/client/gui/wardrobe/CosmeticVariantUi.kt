/*
 * Describes one cosmetic variant; pieces defaults to its own id, and it counts as sided when given
 * a side or several pieces.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import org.melmevik.polyplus.client.network.http.responses.BodySlot

data class CosmeticVariantUi(
	val id: Int,
	val name: String,
	val pieces: List<Int> = listOf(id),
	val side: BodySlot? = null,
) {
	val artId: Int get() = pieces.first()

	val sided: Boolean get() = side != null || pieces.size > 1
}
