/*
 * Awaits SkinLibrary.refresh, then OutfitLibrary.refresh, so outfits refresh only after skins
 * finish.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import org.melmevik.polyplus.client.cosmetics.outfits.OutfitLibrary
import org.melmevik.polyplus.client.cosmetics.outfits.SkinLibrary

private suspend fun refreshSkinsThenOutfits() {
    SkinLibrary.refresh()
    OutfitLibrary.refresh()
}
