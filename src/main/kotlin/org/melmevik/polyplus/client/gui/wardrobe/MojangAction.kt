/*
 * Holds one Mojang cape and hands it to the callback whenever invoked.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import org.melmevik.polyplus.client.cosmetics.MojangCape

internal class MojangAction(
    private val onMojang: (MojangCape) -> Unit,
    private val cape: MojangCape,
) : () -> Unit {
    override fun invoke() = onMojang(cape)
}
