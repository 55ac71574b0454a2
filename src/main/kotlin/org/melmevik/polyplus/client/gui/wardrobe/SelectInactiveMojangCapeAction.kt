/*
 * Selects the stored Mojang cape through onMojang only when it is not already active, so invoking
 * it for the active cape does nothing.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import org.melmevik.polyplus.client.cosmetics.MojangCape

private class SelectInactiveMojangCapeAction(private val cape: MojangCape, private val onMojang: (MojangCape) -> Unit) : () -> Unit {
    override fun invoke() {
        if (!cape.active) {
            onMojang(cape)
        }
    }
}
