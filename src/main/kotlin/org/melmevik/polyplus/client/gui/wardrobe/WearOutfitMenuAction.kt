/*
 * Menu-item action that makes the same wearOutfit call as WearOutfitAction, with the same outfit
 * and callback.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import org.melmevik.polyplus.client.cosmetics.outfits.OutfitInfo

internal class WearOutfitMenuAction(private val outfit: OutfitInfo, private val onStatus: (String?) -> Unit) : () -> Unit {
    override fun invoke() = wearOutfit(outfit, onStatus)
}
