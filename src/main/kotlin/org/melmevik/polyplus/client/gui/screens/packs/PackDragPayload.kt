/*
 * Describes what is being dragged: the side it came from, the pack ids, an optional single item or
 * folder, and the source set.
 */
package org.melmevik.polyplus.client.gui.screens.packs

class PackDragPayload(
    val from: PackSide,
    val ids: List<String>,
    val item: PackItem?,
    val folder: PackFolder?,
    val sources: Set<String>,
    val movable: Boolean = true,
) {
    /**
     * Counts ids only, so the count holds even when item or folder is null.
     */
    val count: Int get() = ids.size
}
