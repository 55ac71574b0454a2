/*
 * Passes the outfit and status callback to toggleOutfitFavorite each time it is invoked.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import org.melmevik.polyplus.client.cosmetics.outfits.OutfitInfo

internal class ToggleFavoriteAction(private val outfit: OutfitInfo, private val onStatus: (String?) -> Unit) : () -> Unit {
    override fun invoke() = toggleOutfitFavorite(outfit, onStatus)
}
