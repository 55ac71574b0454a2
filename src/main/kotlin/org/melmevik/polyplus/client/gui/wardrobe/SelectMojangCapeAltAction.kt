/*
 * Passes the stored Mojang cape to onMojang on every invocation, with no check of the cape's
 * state.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import org.melmevik.polyplus.client.cosmetics.MojangCape

private class SelectMojangCapeAltAction(private val onMojang: (MojangCape) -> Unit, private val cape: MojangCape) : () -> Unit {
    override fun invoke() {
        onMojang(cape)
    }
}
