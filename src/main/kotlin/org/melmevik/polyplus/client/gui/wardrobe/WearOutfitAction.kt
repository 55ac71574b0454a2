/*
 * Bundles an outfit and a status callback into a no-argument action that calls wearOutfit.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import org.melmevik.polyplus.client.cosmetics.outfits.OutfitInfo

internal class WearOutfitAction(private val outfit: OutfitInfo, private val onStatus: (String?) -> Unit) : () -> Unit {
    override fun invoke() = wearOutfit(outfit, onStatus)
}
