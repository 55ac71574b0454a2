/*
 * Binds one Mojang cape to the preview callback as a no-argument action for click handlers.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import org.melmevik.polyplus.client.cosmetics.MojangCape

private class PreviewMojangCapeAction(private val onPreviewMojang: (MojangCape) -> Unit, private val cape: MojangCape) : () -> Unit {
    override fun invoke() {
        onPreviewMojang(cape)
    }
}
