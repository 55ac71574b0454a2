/*
 * Marks where a drag may land: a column side with an optional anchor id, or a folder path.
 */
package org.melmevik.polyplus.client.gui.screens.packs

sealed interface PackDropTarget {
    class Column(val side: PackSide, val anchor: String?) : PackDropTarget
    class Folder(val path: String) : PackDropTarget
}
