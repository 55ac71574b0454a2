/*
 * Captures one Mojang cape so that a no-argument invocation forwards it to the preview callback.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import org.melmevik.polyplus.client.cosmetics.MojangCape

internal class PreviewMojangAction(
    private val onPreviewMojang: (MojangCape) -> Unit,
    private val cape: MojangCape,
) : () -> Unit {
    override fun invoke() = onPreviewMojang(cape)
}
