/*
 * Hands its stored outfit to the onSelectOutfit callback each time it is invoked.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import org.melmevik.polyplus.client.cosmetics.outfits.OutfitInfo

internal class SelectOutfitAction(private val onSelectOutfit: (OutfitInfo) -> Unit, private val outfit: OutfitInfo) : () -> Unit {
    override fun invoke() = onSelectOutfit(outfit)
}
