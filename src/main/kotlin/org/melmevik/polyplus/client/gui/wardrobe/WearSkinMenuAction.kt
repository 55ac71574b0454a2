/*
 * Same as WearSkinAction: a no-argument action that runs wearSkin with the bound skin and
 * callback.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import org.melmevik.polyplus.client.cosmetics.outfits.PlayerSkinInfo

private class WearSkinMenuAction(private val skin: PlayerSkinInfo, private val onStatus: (String) -> Unit) : () -> Unit {
    override fun invoke() = wearSkin(skin, onStatus)
}
