/*
 * Binds a skin and a status callback into a no-argument action that runs toggleSkinFavorite when
 * invoked.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import org.melmevik.polyplus.client.cosmetics.outfits.PlayerSkinInfo

private class ToggleFavoriteAction(private val skin: PlayerSkinInfo, private val onStatus: (String) -> Unit) : () -> Unit {
    override fun invoke() = toggleSkinFavorite(skin, onStatus)
}
