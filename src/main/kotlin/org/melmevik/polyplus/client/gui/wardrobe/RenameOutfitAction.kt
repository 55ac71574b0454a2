/*
 * Takes the entered name and passes it, with the outfit and status callback, to renameOutfit.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import org.melmevik.polyplus.client.cosmetics.outfits.OutfitInfo

internal class RenameOutfitAction(private val outfit: OutfitInfo, private val onStatus: (String?) -> Unit) : (String) -> Unit {
    override fun invoke(newName: String) = renameOutfit(outfit, newName, onStatus)
}
