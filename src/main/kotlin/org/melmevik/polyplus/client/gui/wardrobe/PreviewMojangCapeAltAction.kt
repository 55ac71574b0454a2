/*
 * Passes the stored Mojang cape to onPreviewMojang each time it is invoked, with no condition.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import org.melmevik.polyplus.client.cosmetics.MojangCape

private class PreviewMojangCapeAltAction(private val onPreviewMojang: (MojangCape) -> Unit, private val cape: MojangCape) : () -> Unit {
    override fun invoke() {
        onPreviewMojang(cape)
    }
}
