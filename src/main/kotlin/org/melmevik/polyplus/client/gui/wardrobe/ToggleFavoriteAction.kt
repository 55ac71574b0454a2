/*
 * Passes the outfit and status callback to toggleOutfitFavorite each time it is invoked.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import org.melmevik.polyplus.client.cosmetics.outfits.OutfitInfo
import org.melmevik.polyplus.client.cosmetics.outfits.PlayerSkinInfo

internal class ToggleFavoriteAction(private val outfit: OutfitInfo, private val onStatus: (String?) -> Unit) : () -> Unit {
    override fun invoke() = toggleOutfitFavorite(outfit, onStatus)
}

/*
 * Binds a skin and a status callback into a no-argument action that runs toggleSkinFavorite when
 * invoked.
 */
private class ToggleSkinFavoriteAction(private val skin: PlayerSkinInfo, private val onStatus: (String) -> Unit) : () -> Unit {
    override fun invoke() = toggleSkinFavorite(skin, onStatus)
}
