/*
 * Private suspending wrapper that awaits OutfitLibrary.refresh inside a coroutine.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import org.melmevik.polyplus.client.cosmetics.outfits.OutfitLibrary

private suspend fun refreshOutfits() {
    OutfitLibrary.refresh()
}
