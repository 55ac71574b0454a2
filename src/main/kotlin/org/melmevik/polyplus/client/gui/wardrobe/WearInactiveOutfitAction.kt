/*
 * Wears the outfit only when its entry is not active, so invoking it on the outfit already worn
 * does nothing.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import org.melmevik.polyplus.client.cosmetics.outfits.OutfitInfo

internal class WearInactiveOutfitAction(private val entry: WardrobeEntry.Outfit, private val outfit: OutfitInfo, private val onStatus: (String?) -> Unit) : () -> Unit {
    override fun invoke() {
        if (!entry.active) {
            wearOutfit(outfit, onStatus)
        }
    }
}
