/*
 * Binds one Mojang cape to the selection callback, yielding a no-argument click action.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import org.melmevik.polyplus.client.cosmetics.MojangCape

private class SelectMojangCapeAction(private val onMojang: (MojangCape) -> Unit, private val cape: MojangCape) : () -> Unit {
    override fun invoke() {
        onMojang(cape)
    }
}
