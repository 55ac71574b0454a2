/*
 * Closed set of wardrobe selection kinds, each a data class, so equality compares its identifying
 * fields.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import org.melmevik.polyplus.client.network.http.responses.CosmeticType

/** Which wardrobe item is selected. */
sealed interface WardrobeSelection {
    /**
     * Two Owned selections are equal only if both group id and type match.
     */
    data class Owned(val groupId: Int, val type: CosmeticType) : WardrobeSelection
    data class Shop(val infoId: Int) : WardrobeSelection
    data class Mojang(val capeId: String) : WardrobeSelection
    data class Bundle(val bundleId: Int) : WardrobeSelection
    data class Outfit(val outfitId: Int) : WardrobeSelection
    data class Skin(val skinId: Int) : WardrobeSelection
}
