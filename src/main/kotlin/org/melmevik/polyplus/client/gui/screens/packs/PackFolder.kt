/*
 * Groups the packs found under one folder path, together with its display name, description and
 * linked count.
 */
package org.melmevik.polyplus.client.gui.screens.packs

class PackFolder(
    val path: String,
    val name: String,
    val description: String,
    val packs: List<PackItem>,
    val linked: Int = 0,
) {
    /**
     * Recounted on each read from the selected packs, so for packs with selected flags true,
     * false, true it gives 2.
     */
    val enabled: Int get() = packs.count { it.selected }
}
