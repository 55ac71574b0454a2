/*
 * Reports the packed-pack state as fixed values: both flags read false on every access, and
 * consumeForcedReload always answers false, so callers never see loaded packed packs, links or a
 * pending reload.
 */
package org.melmevik.polyplus.client.gui.screens.packs

object PackBridges {

    val packedPacksLoaded: Boolean get() = false
    val packedPacksLinks: Boolean get() = false

    fun consumeForcedReload(): Boolean = false
}
