/*
 * Binds a skin and a status callback into a no-argument action that runs wearSkin when invoked.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import org.melmevik.polyplus.client.cosmetics.outfits.PlayerSkinInfo

private class WearSkinAction(private val skin: PlayerSkinInfo, private val onStatus: (String) -> Unit) : () -> Unit {
    override fun invoke() = wearSkin(skin, onStatus)
}
