/*
 * Binds a skin to a selection callback, giving a no-argument action that passes that skin to it.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import org.melmevik.polyplus.client.cosmetics.outfits.PlayerSkinInfo

private class SelectSkinAction(private val onSelectSkin: (PlayerSkinInfo) -> Unit, private val skin: PlayerSkinInfo) : () -> Unit {
    override fun invoke() = onSelectSkin(skin)
}
